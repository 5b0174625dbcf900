/*
 * When the server asked for a client certificate, signs the current transcript hash with the
 * client's private key and the context's signature scheme, and sends the resulting
 * CertificateVerify. Otherwise nothing is sent.
 */
package com.rsa.sslj.handshake;

import java.security.GeneralSecurityException;

public class SendCertificateVerifyTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 Client SendCertificateVerifyTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13ClientHandshakeState c = (Tls13ClientHandshakeState) context.getHandshakeListener();
        if (c.isClientCertRequested()) {
            try {
                HandshakeUtil.sendHandshake(new CertificateVerify(c.getPrivateKey(),
                        sslContext.getSecureRandom(),
                        HandshakeUtil.computeTranscriptHash(context, sslContext),
                        false,
                        context.getSignatureScheme(),
                        HandshakeUtil.getJceProvider(sslContext),
                        sslContext.getAlgorithmParameterSpecs()), context, recordLayer);
            } catch (GeneralSecurityException e) {
                // Signing failures become a bad_certificate alert that keeps the original
                // exception as its cause.
                throw new AlertException("Error signing certificate for verification ", e, AlertDescription.BAD_CERTIFICATE);
            }
        }
    }

}
