/*
 * Sends the TLS 1.3 ServerHello with a fresh random from the engine's SecureRandom. It echoes the
 * legacy session id and carries the context's sorted extension entries, such as the key_share from
 * SelectEphemeralKeyTask.
 */
package com.rsa.sslj.handshake;

public class SendServerHelloTask extends HandshakeAdapter {
    @Override
    public String getName() {
        return "TLS 1.3 Server SendServerHelloTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        byte[] random = HelloMessage.generateRandom(engineState.getSecureRandom());
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();
        // The session is created again even after a HelloRetryRequest, from the negotiated suite,
        // the legacy session id and the peer host and port.
        context.setSession(SSLSessionImpl.createSession(context.getNegotiatedVersionCode(), context.getCipherSuite(), state.getLegacySessionId(), context.getHost(), context.getPort()));
        HandshakeUtil.sendHandshake(
                new ServerHello(context.getNegotiatedVersion().getCode(),
                        state.getLegacySessionId(),
                        context.getCipherSuite().getIdBytes(),
                        context.getSortedEntries(),
                        random),
                context,
                recordLayer);
    }
}
