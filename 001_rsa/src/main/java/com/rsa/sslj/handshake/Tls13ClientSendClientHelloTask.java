/*
 * Builds and sends the client's first TLS 1.3 ClientHello from the handshake context. It settles
 * the legacy session id: random or empty, the id of the session already in the context, or the id
 * of a valid cached session for this host and port. It also limits the incoming record size when
 * configured and records the chosen id in the Tls13HandshakeState. PSK credentials and exchange
 * modes come from the SSL context's PSK key manager. The client random is created once and kept in
 * the context. It runs after the extension tasks that Tls13ClientStartHandshakeTask queues before
 * it, and leaves the context expecting ServerHello.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.PSKExchangeModes;

import java.util.List;

/**
 * Builds and sends the first ClientHello, choosing the session id, any resumable session and PSK
 * offers.
 */
public class Tls13ClientSendClientHelloTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 Client SendClientHelloTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        // Holds one of three values by the time the hello is built: a fresh random or empty id,
        // the existing session's id, or a resumable cached session's id.
        byte[] session_id;
        if ((context.getSession() == null) || (context.getSession().getId() == null)) {
            // Middlebox mode sends 32 random bytes. Otherwise the id is empty, and nextBytes
            // leaves it as is.
            if (SecurityProperties.isTls13Middlebox()) {
                session_id = new byte[32];
            } else {
                session_id = new byte[0];
            }

            sslContext.getSecureRandom().nextBytes(session_id);
            // The empty renegotiation_info entry is added only on this fresh-id path; a context
            // session that already has an id skips it.
            context.addEntry(new RenegotiationInfoExtension(new byte[0]));
        } else {
            session_id = context.getSession().getId();
        }

        if (SecurityProperties.isClientRecordSizeLimitEnabled()) {
            // Read fragment size is limited before the hello is sent, so it applies to the
            // server's first records.
            recordLayer.setReadFragmentSize(SecurityProperties.getClientRecordSizeLimit());
        }

        // The cache lookup needs both a host and a port; a port of -1 skips it, so no resumption
        // is attempted.
        if ((context.getHost() != null) && (context.getPort() != -1)) {
            SessionCacheContext sessionContext = (SessionCacheContext) sslContext.engineGetClientSessionContext();
            SSLSessionImpl prevSession = sessionContext.getSessionByAddress(context.getHost(), context.getPort());
            if (prevSession != null) {
                // A cached session for this host and port is used only if it is valid and its
                // version and suite are still offered. Its id then replaces the one chosen above.
                if ((prevSession.isValid())
                        && (context.getEnabledVersions().contains(prevSession.getProtocolVersion())) && (context.getCipherSuites()
                                .contains(prevSession.getSuite()))) {
                    // The match replaces whatever session the context held, so a cached session's
                    // id wins over any id chosen earlier in this method.
                    context.setSession(prevSession);
                    context.setHandshakeComplete(true);
                    session_id = context.getSession().getId();
                }
            }
        }

        Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
        // Stored after any replacement, so ProcessServerHelloTask compares against the id actually
        // sent.
        c.setLegacySessionId(session_id);
        // Both stay null without a PSK key manager, and Tls13ClientHello then receives null for
        // credentials and modes.
        List<PskCredential> pskCreds = null;
        PSKExchangeModes[] pskExchangeModes = null;

        PskKeyManager mgr = sslContext.getPskKeyManager();
        if (mgr != null) {
            pskCreds = mgr.getKeys();

            // A null or empty mode list leaves the modes null.
            if ((mgr.getExchangeModes() != null) && (!mgr.getExchangeModes().isEmpty())) {
                pskExchangeModes = new PSKExchangeModes[mgr.getExchangeModes().size()];
                mgr.getExchangeModes().toArray(pskExchangeModes);
            }
        }

        // Kept if already set, so any later ClientHello in this handshake reuses the same random.
        if (context.getClientRandom() == null) {
            context.setClientRandom(HelloMessage.generateRandom(sslContext.getSecureRandom()));
        }

        HandshakeUtil.sendHandshake(new Tls13ClientHello(context.getEnabledVersions(),
                context.getClientRandom(),
                session_id,
                context.getCipherSuites(),
                pskExchangeModes,
                context.getSuiteBMode(),
                pskCreds,
                HandshakeUtil.getJceProvider(sslContext),
                context), context, recordLayer);
        // The next handshake message accepted from the server is ServerHello.
        context.setExpectedMessageType(HandshakeType.SERVER_HELLO.getCode());
    }

}
