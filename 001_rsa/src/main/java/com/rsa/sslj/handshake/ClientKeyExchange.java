/*
 * Shared base of the ClientKeyExchange messages: it fixes the handshake type and carries the
 * public value encoding flag, explicit (1) by default, which subclasses may set to implicit (0).
 */
package com.rsa.sslj.handshake;

/**
 * Base class of the ClientKeyExchange messages.
 */
public abstract class ClientKeyExchange extends HandshakeMessage {

    /**
     * 0 when the client's public value is implicit, taken from its certificate, so the message
     * body is empty (RFC 4346 section 7.4.7.2, RFC 4492 section 5.7); 1 when it is explicit.
     */
    protected int publicValueEncoding = 1;

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.CLIENT_KEY_EXCHANGE;
    }

    public int getPublicValueEncoding() {
        return publicValueEncoding;
    }
}
