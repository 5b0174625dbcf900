/*
 * Builds and sends the ClientHello, then waits for ServerHello. It offers a cached session for the
 * same host and port when that session is still valid and its version and suite are still enabled.
 */
package com.rsa.sslj.handshake;

/**
 * The client hello generation and transmission task.
 *
 */
public class SendClientHelloTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.2 Client SendClientHelloTask";
    }


    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {

        // An empty session ID offers no resumption.
        byte[] id = new byte[0];

        // Attempt to acquire a session
        if ((hc.getHost() != null) && (hc.getPort() != -1)) {
            SessionCacheContext scc = (SessionCacheContext)
                    sslContext.engineGetClientSessionContext();

            SSLSessionImpl session =
                    scc.getSessionByAddress(hc.getHost(), hc.getPort());

            // Validate attributes
            if ((session != null) && session.isValid()
                    && hc.getEnabledVersions().contains(
                            session.getProtocolVersion())
                    && hc.getCipherSuites().contains(session.getSuite())) {

                // Bind the session
                hc.setSession(session);
                // Marks the handshake as resuming the cached session; SendFinishedTask later
                // passes this flag when flushing.
                hc.setHandshakeComplete(true);
                id = hc.getSession().getId();
            }
        }

        // A fresh random is made every time, including on resumption, and deriveKeys later reads
        // it.
        hc.setClientRandom(HelloMessage.generateRandom(sslContext.getSecureRandom()));

        // Create and send the client hello message
        HandshakeUtil.sendHandshake(new ClientHello(
                hc.getEnabledVersions(), hc.getClientRandom(),
                id, hc.getCipherSuites(), hc.getSuiteBMode(),
                hc.getClientVerifyData(), hc), hc, recordLayer);

        hc.setExpectedMessageType(HandshakeType.SERVER_HELLO.getCode());
    }
}
