package com.rsa.sslj.handshake;

import java.security.GeneralSecurityException;

/*
 * If the client has responded with a certificate and authentication
 * will be required then send a signed client verification to the server.
 *
 */
public class SendClientVerificationTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.2 Client SendClientVerificationRequestTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {
        final ClientHandshakeState state = (ClientHandshakeState)
                hc.getHandshakeListener();

        // Signs only when a chain was sent and its first key does not start with "Diffie". An EC
        // key whose key usage lacks digitalSignature (bit 0; a fixed ECDH key) is also skipped. The chain is
        // the client chain stored by SendClientCertificatesTask.
        if (state.getServerCertificates() != null
                && state.getServerCertificates().length > 0
                && !(state.getServerCertificates()[0].getPublicKey().
                        getAlgorithm().startsWith("Diffie"))
                && !(state.getServerCertificates()[0].getPublicKey().
                        getAlgorithm().equals("EC")
                        && !CertChainTrustManager.isKeyUsageSet(
                            state.getServerCertificates()[0].getKeyUsage(),0))) {
            sendVerification(state, hc, recordLayer, sslContext);
        }
    }

    private static void sendVerification(ClientHandshakeState state,
            HandshakeContext hc, RecordLayer recordLayer, SSLContextImpl sslContext) {
        try {
            // Signs the transcript as it stands, so it must run after the ClientKeyExchange has
            // been sent. Requires a non-null transcript.
            HandshakeUtil.sendHandshake(new CertificateVerifyMessage(
                    state.getClientPrivateKey(), sslContext.getSecureRandom(),
                    hc.getTranscript().toByteArray(), hc.getNegotiatedVersion(),
                    hc.getSignatureScheme(), HandshakeUtil.getJceProvider(sslContext),
                    sslContext.getAlgorithmParameterSpecs()), hc, recordLayer);
        } catch (GeneralSecurityException e) {
            // Any signing failure is reported to the peer as bad_certificate.
            throw new AlertException("Error signing certificate for verification ",
                    e, AlertDescription.BAD_CERTIFICATE);
        }
    }

}
