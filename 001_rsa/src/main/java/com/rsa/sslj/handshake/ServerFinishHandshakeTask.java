/*
 * Finishes a server handshake: after the shared reset step it expects a new ClientHello next and
 * puts the session into the server session cache.
 */
package com.rsa.sslj.handshake;

public class ServerFinishHandshakeTask extends HandshakeResetTask {
    @Override
    public String getName() {
        return "Server FinishHandshakeTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        super.execute(context, layer, sslContext);
        context.setExpectedMessageType(HandshakeType.CLIENT_HELLO.getCode());
        // Unlike the client side, caching here has no host or port condition.
        SessionCacheContext ctx = (SessionCacheContext) sslContext.engineGetServerSessionContext();
        ctx.putSession(context.getSession());
    }
}
