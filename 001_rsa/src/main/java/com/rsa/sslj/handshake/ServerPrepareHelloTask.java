/*
 * TLS 1.3 server task that puts the ServerHello extensions already known before the key share into
 * the context's entries. supported_versions is always added. The accepted PSK's index is added
 * only when one was accepted.
 */
package com.rsa.sslj.handshake;

/**
 * Adds the ServerHello extensions known before the key share: the selected version and, when a
 * PSK was accepted, its index.
 */
public class ServerPrepareHelloTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 Server PrepareHelloTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();
        context.addEntry(new SupportedVersionsExtension(context.getNegotiatedVersion()));
        // The index is null when no PSK was accepted, and the ServerHello then carries no
        // pre_shared_key entry.
        if (state.getPskIndex() != null) {
            context.addEntry(state.getPskIndex());
        }
    }
}
