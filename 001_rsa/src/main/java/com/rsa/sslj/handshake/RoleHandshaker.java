/*
 * Base of the role handshakers. It holds the one HandshakeContext a connection uses across its
 * handshakes, fills it from the constructor's arguments and the context's config, and offers two
 * resets. reset begins each configure call. resetConnection clears the previous handshake before a
 * renegotiation. Subclasses read and write the same state through their handle methods and tasks.
 */
package com.rsa.sslj.handshake;

import java.util.List;

/**
 * What the handshakers of both roles share: the handshake state and its setup.
 */
abstract class RoleHandshaker extends HandshakeProtocol {

    /**
     * One context for the handshaker's lifetime. Renegotiation clears it through resetConnection
     * rather than replacing it.
     */
    protected final HandshakeContext state = new HandshakeContext();

    /**
     * Host and port are kept in the context as well as in the base class, so tasks that only see
     * the context can reach them.
     */
    RoleHandshaker(RecordLayer context, SSLContextImpl engine, String host, int port, byte[] sessionId) {
        super(context, engine, host, port, sessionId);
        state.setHost(host);
        state.setPort(port);
        state.setSuiteBMode(engine.getConfig().suiteBMode);
        // The first handshake on this connection is not a renegotiation.
        state.setInitialHandshake(true);
    }

    @Override
    public HandshakeContext getState() {
        return state;
    }

    @Override
    public CipherSuite getCipherSuite() {
        return state.getCipherSuite();
    }

    @Override
    public void setClientAuth(boolean want, boolean need) {
        state.setWantClientAuth(want);
        state.setNeedClientAuth(need);
    }

    /**
     * The start of configure: the last handshake is reset and the enabled versions, suites and
     * session creation are taken.
     */
    void reset(List<ProtocolVersion> versions, List<CipherSuite> suites, boolean enabled) {
        // resetHandshake runs first, so the values set below are not cleared by it.
        resetHandshake();
        state.setEnabledVersions(versions);
        state.setCipherSuites(suites);
        state.setSessionCreationEnabled(enabled);
    }

    /**
     * Clears the last handshake's messages and connection state before a renegotiation.
     */
    void resetConnection() {
        // Messages from the earlier handshake are dropped, so that a renegotiation never reuses
        // them.
        keyExchange = null;
        certificateVerify = null;
        serverHelloDone = null;
        state.resetConnectionState();
    }
}
