/*
 * Sends the TLS 1.3 EncryptedExtensions message carrying, in sorted order, the extension entries
 * that earlier tasks added to the handshake context.
 */
package com.rsa.sslj.handshake;

public class SendEncryptedExtensionsTask extends HandshakeAdapter {
    @Override
    public String getName() {
        return "TLS 1.3 Server SendEncryptedExtensionsTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        HandshakeUtil.sendHandshake(new EncryptedExtensions(context.getSortedEntries()), context, recordLayer);
    }
}
