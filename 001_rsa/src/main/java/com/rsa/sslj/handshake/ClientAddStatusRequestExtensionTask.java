/*
 * A client handshake task that adds a status_request extension for OCSP stapling to the context
 * entries, following the global OCSP stapling configuration.
 */
package com.rsa.sslj.handshake;

public class ClientAddStatusRequestExtensionTask extends HandshakeAdapter {
    @Override
    public String getName() {
        return "Client AddStatusRequestExtensionCommonTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        // The request is added only when the session policy enables it. It has no responder ids,
        // plus a 16-byte random nonce when nonces are enabled too.
        if (SecurityProperties.getOcspStaplingConfig().isClientEnabled()) {
            byte[] nonce = null;
            if (SecurityProperties.getOcspStaplingConfig().isSendNonce()) {
                nonce = new byte[16];
                // The nonce bytes come from the SSL context's SecureRandom, so each request gets
                // new random bytes.
                sslContext.getSecureRandom().nextBytes(nonce);
            }
            context.addEntry(new CertificateStatusRequestExtension(null, nonce));
        }
    }
}
