package com.rsa.sslj.handshake;

import java.security.PublicKey;
import java.security.cert.CertificateException;

public class VerifyCertificateTask extends AbstractCertificateVerifyTask {

    private boolean serverChain;

    public VerifyCertificateTask(
            boolean serverChain) {

        this.serverChain = serverChain;
    }

    @Override
    public String getName() {
        return "TLS 1.2 VerifyCertificateTask";
    }

    @Override
    protected void verifyCertificate(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) throws CertificateException {

        HandshakeState state = (HandshakeState) hc.getHandshakeListener();

        // A server chain is checked with its OCSP response, authType is the key exchange name and
        // the state must be a ClientHandshakeState. For a client chain, authType is the leaf key's
        // algorithm.
        if (serverChain) {
            String authType = hc.getCipherSuite().getKeyExchange().toString();
            sslContext.checkTrusted(hc.getPeerCertificates(), authType, recordLayer,
                    serverChain, ((ClientHandshakeState) state).getOcspResponse());
        } else {
            sslContext.checkTrusted(hc.getPeerCertificates(),
                    (hc.getPeerCertificates()[0].getPublicKey().getAlgorithm()),
                    recordLayer, serverChain);
        }
    }

    /**
     * The key that passes verification becomes the peer public key in the state.
     */
    @Override
    protected void bindPublicKey(HandshakeListener state, PublicKey publicKey) {
        ((HandshakeState) state).setPeerPublicKey(publicKey);
    }

}
