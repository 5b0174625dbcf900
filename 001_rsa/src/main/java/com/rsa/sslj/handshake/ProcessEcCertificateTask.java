package com.rsa.sslj.handshake;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

/*
 * Processes the received certificates
 *
 */
public class ProcessEcCertificateTask extends HandshakeAdapter {

    @Override
    public String getName() {
	return "TLS 1.2 ProcessECCertificateTask";

    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
	    SSLContextImpl sslContext) {
	// Perform certificate related functions

	HandshakeState state = (HandshakeState) hc.getHandshakeListener();

	// Defaults to skipping CertificateVerify. A null peer key, a "Diffie" key, or an EC key whose
	// key usage lacks digitalSignature (bit 0; a fixed ECDH key) all keep the skip.
	boolean skipCertVerify = true;
	try {
	    if (state.getPeerPublicKey() != null
		    && !(state.getPeerPublicKey().getAlgorithm()
			    .startsWith("Diffie"))
		    &&

		    !("EC".equals(state.getPeerPublicKey().getAlgorithm()) && !CertChainTrustManager
			    .isKeyUsageSet(
				    ((X509Certificate) hc.getSession()
					    .getPeerCertificates()[0])
					    .getKeyUsage(), 0))) {

		skipCertVerify = false;
	    }

	    if (skipCertVerify) {
		hc.setExpectedMessageType(HandshakeType.READ_CHANGE_CIPHER_MSG
			.getCode());
	    } else {
		hc.setExpectedMessageType(HandshakeType.CERTIFICATE_VERIFY
			.getCode());
	    }
	} catch (SSLPeerUnverifiedException e) {
	    // A session without verified peer certificates fails with handshake_failure.
	    throw new AlertException("Peer certificate unknown",
		    AlertDescription.HANDSHAKE_FAILURE);
	}
    }
}
