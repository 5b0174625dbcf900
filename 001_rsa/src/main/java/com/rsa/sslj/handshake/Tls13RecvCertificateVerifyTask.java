/*
 * Verifies the peer's CertificateVerify with the public key that Tls13RecvCertificateTask stored
 * in Tls13HandshakeState and with the transcript hash computed when this task runs. A thrown
 * signature error and a false result both end in a decrypt_error alert. On success the next
 * message expected is Finished.
 */
package com.rsa.sslj.handshake;

import java.security.GeneralSecurityException;

/**
 * Checks the peer's CertificateVerify signature over the transcript up to its Certificate
 * message, with the key bound from that certificate.
 */
public class Tls13RecvCertificateVerifyTask extends HandshakeAdapter {

    private final CertificateVerify certificateVerify;

    public Tls13RecvCertificateVerifyTask(CertificateVerify certificateVerify) {
        this.certificateVerify = certificateVerify;
    }

    @Override
    public String getName() {
        return "TLS 1.3 RecvCertificateVerifyTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
        boolean verified;
        try {
            verified = this.certificateVerify.verify(c.getPeerPublicKey(), HandshakeUtil.getJceProvider(sslContext),
                    HandshakeUtil.computeTranscriptHash(context, sslContext));
        } catch (GeneralSecurityException e) {
            throw new AlertException("Error verifying the CertificateVerify signature", e, AlertDescription.DECRYPT_ERROR);
        }
        // A false return and a thrown error produce the same alert code; only the message text
        // differs.
        if (!verified) {
            throw new AlertException("CertificateVerify signature verification failed", AlertDescription.DECRYPT_ERROR);
        }
        context.setExpectedMessageType(HandshakeType.FINISHED.getCode());
    }
}
