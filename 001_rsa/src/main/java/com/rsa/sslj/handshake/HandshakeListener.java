/*
 * Callbacks that bracket one handshake. onStart resets per-handshake state before use, onFinish
 * releases it, and isServer reports which role the implementation serves.
 */
package com.rsa.sslj.handshake;

/**
 * Per-handshake state of one role, told when a handshake starts and when it ends.
 */
public interface HandshakeListener {

    /**
     * Called from HandshakeContext.resetConnectionState.
     */
    void onStart();

    /**
     * Called when the handshake data is cleared; sensitive values are wiped.
     */
    void onFinish();

    boolean isServer();
}
