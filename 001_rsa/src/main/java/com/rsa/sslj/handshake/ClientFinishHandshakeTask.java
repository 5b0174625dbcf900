/*
 * Finishes a client handshake: after the shared reset step it waits for a HelloRequest and caches
 * the session when the peer's host and port are known.
 */
package com.rsa.sslj.handshake;

public class ClientFinishHandshakeTask extends HandshakeResetTask {
    @Override
    public String getName() {
        return "Client FinishHandshakeTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        super.execute(context, layer, sslContext);
        context.setExpectedMessageType(HandshakeType.HELLO_REQUEST.getCode());
        // Sessions with no host or with port -1 are not put in the client session cache.
        if (context.getHost() != null && context.getPort() != -1) {
            SessionCacheContext ctx = (SessionCacheContext) sslContext.engineGetClientSessionContext();
            ctx.putSession(context.getSession());
        }
    }
}
