/*
 * Carries the handshake context, record layer and SSL context that a delegated task needs. They
 * are fixed at construction and never reassigned, and each subclass puts its work in run.
 */
package com.rsa.sslj.handshake;

/**
 * Base of the handshake work handed to RecordLayer.addDelegatedTask and run on another thread.
 */
abstract class HandshakeBase implements TaskRunnable {

    protected final HandshakeContext state;
    protected final RecordLayer config;
    protected final SSLContextImpl session;

    HandshakeBase(HandshakeContext state, RecordLayer config, SSLContextImpl session) {
        this.state = state;
        this.config = config;
        this.session = session;
    }

    @Override
    public abstract void run();
}
