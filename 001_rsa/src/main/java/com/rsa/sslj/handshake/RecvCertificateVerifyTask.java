package com.rsa.sslj.handshake;

import java.security.GeneralSecurityException;

public class RecvCertificateVerifyTask extends HandshakeAdapter {

    RecvCertificateVerifyTask(CertificateVerifyMessage msg) {
        certificateVerify = msg;
    }

    @Override
    public String getName() {
        return "TLS 1.2 Server RecvCertificateVerifyTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        ClientHelloContext ctx = (ClientHelloContext) context.getHandshakeListener();
        // A null message is skipped. The signature is checked with the client public key over the
        // previous transcript, and a false result or a GeneralSecurityException is alert 42.
        if (certificateVerify != null) {
            try {
                if (!certificateVerify.verify(ctx.getPeerPublicKey(),
                    HandshakeUtil.getJceProvider(sslContext),
                    context.getPreviousTranscript()))
                    throw new AlertException("Client signature is not valid",
                            AlertDescription.BAD_CERTIFICATE);
            } catch (GeneralSecurityException e) {
                throw new AlertException("Error during client signature verify ",
                        e, AlertDescription.BAD_CERTIFICATE);
            }
        }
    }

    private CertificateVerifyMessage certificateVerify;
}
