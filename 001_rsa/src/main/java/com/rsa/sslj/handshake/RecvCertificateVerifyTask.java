package com.rsa.sslj.handshake;

import java.security.GeneralSecurityException;

public class RecvCertificateVerifyTask extends HandshakeAdapter {

    RecvCertificateVerifyTask(CertificateVerifyMessage msg) {
        signatureVerifier = msg;
    }

    @Override
    public String getName() {
        return "TLS 1.2 Server RecvCertificateVerifyTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl ssl_context) {
        ClientHelloContext ctx = (ClientHelloContext) context.getHandshakeListener();
        // A null message is skipped. The signature is checked with the client public key over the
        // previous transcript, and a false result or a GeneralSecurityException is alert 42.
        if (signatureVerifier != null) {
            try {
                if (!signatureVerifier.verify(ctx.getPeerPublicKey(),
                    HandshakeUtil.getJceProvider(ssl_context),
                    context.getPreviousTranscript()))
                    throw new AlertException("Client signature is not valid",
                            42);
            } catch (GeneralSecurityException e) {
                throw new AlertException("Error during client signature verify ",
                        e, 42);
            }
        }
    }

    private CertificateVerifyMessage signatureVerifier;
}
