/*
 * Carries the transcript hash that stands in for the first ClientHello. The constructor fills it
 * for sending, read replaces it with as many bytes as the decoded header's body length announces,
 * and write emits the header and then the hash.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * The synthetic message_hash message (RFC 8446 section 4.4.1) that replaces the first ClientHello
 * in the transcript after a HelloRetryRequest: type 254, then Hash(ClientHello1).
 */
public class MessageHash extends HandshakeMessage {

    private byte[] hash;

    public MessageHash(byte[] hash) {
        this.hash = hash.clone();
        // The body is only the hash, so its length is the hash length, e.g. 32 bytes for a SHA-256
        // transcript.
        setBodyLength(hash.length);
    }

    /**
     * Returns the encoded size, header included.
     */
    public int getEncodedLength() {
        return HEADER_LENGTH + hash.length;
    }

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.MESSAGE_HASH;
    }

    @Override
    public void read(ByteBuffer bb) {
        readHeader(bb);
        hash = new byte[getBodyLength()];
        bb.get(hash);
    }

    @Override
    public void write(ByteBuffer dst) {
        writeHeader(dst);
        dst.put(hash);
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            Debug.println("MessageHash", hash, true);
        }
    }
}
