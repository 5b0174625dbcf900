/*
 * Sends the TLS 1.3 server CertificateVerify message. It signs the current transcript hash using
 * the selected credential's private key, the engine's random source and algorithm parameters, the
 * negotiated signature scheme and the engine's JCE provider. The result goes to the shared
 * handshake sender along with the context and record layer, and the task keeps no state of its
 * own.
 */
package com.rsa.sslj.handshake;

import java.security.GeneralSecurityException;

public class Tls13ServerSendCertificateVerifyTask extends HandshakeAdapter {
    @Override
    public String getName() {
        return "TLS 1.3 Server SendCertificateVerifyTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        try {
            // Signs the transcript hash as it stands now with the credential's private key and the
            // negotiated scheme. This task therefore has to run after the Certificate message is
            // sent. Any signing failure becomes alert 42.
            HandshakeUtil.sendHandshake(new CertificateVerify(context.getCredential().getPrivateKey(),
                            engineState.getSecureRandom(),
                            HandshakeUtil.computeTranscriptHash(context, engineState),
                            true,
                            context.getSignatureScheme(),
                            HandshakeUtil.getJceProvider(engineState),
                            engineState.getAlgorithmParameterSpecs()),
                    context,
                    recordLayer);
        } catch (GeneralSecurityException e) {
            // The signing exception is kept as the cause, so the provider's own error stays
            // visible behind the alert.
            throw new AlertException("Error signing certificate for verification ", e, AlertDescription.BAD_CERTIFICATE);
        }
    }
}
