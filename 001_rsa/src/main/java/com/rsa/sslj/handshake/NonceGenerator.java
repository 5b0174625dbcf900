/*
 * Produces per-record AEAD nonces by XORing the connection iv with the record sequence number,
 * left-padded with zeros to the iv length. nextNonce takes its number from the shared
 * SequenceCounter, so each call uses up one sequence value, and flush zeroes the working buffer.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.nio.ByteBuffer;

/**
 * The nonce generator.
 */
public class NonceGenerator implements Flushable {

    /**
     * The initialization vector (the "write_iv") for the connection in this
     * direction.
     */
    protected final byte[] iv;

    /**
     * The byte buffer containing the iv and sequence to make the nonce.
     */
    protected final ByteBuffer buffer;

    /**
     * The sequence counter to use for the sequence number in the nonce.
     */
    private final SequenceCounter sequence;

    /**
     * Creates a nonce generator for the specified iv and using the specified sequence number counter.
     * @param iv The iv to use in the nonce generation.
     * @param sequence The sequence counter to use.
     */
    public NonceGenerator(byte[] iv, SequenceCounter sequence) {
        this.iv = iv;
        // The iv must be at least SEQUENCE_LENGTH bytes long, or putLong in computeNonce overflows
        // the buffer.
        buffer = ByteBuffer.allocate(iv.length);
        this.sequence = sequence;
    }

    /**
     * Generate the nonce from the initialization vector and the next record sequence
     * number.
     * @return The nonce to use.
     */
    public byte[] nextNonce() {
        return computeNonce(sequence.nextSequence());
    }

    /**
     * Generate the nonce from the initialization vector and record sequence number.
     * @param sequenceNumber The sequence number to use in the nonce.
     * @return The nonce to use.
     */
    protected byte[] computeNonce(long sequenceNumber) {
        // Example with a 12-byte iv and sequence 1: the buffer holds four zero bytes and then the
        // big-endian long 1, so only the last byte differs from the iv, becoming iv[11] ^ 1.
        buffer.clear();
        for (int i = 0; i < (iv.length - SequenceCounter.SEQUENCE_LENGTH); i++) {
            buffer.put((byte) 0);
        }
        buffer.putLong(sequenceNumber);
        buffer.flip();
        for (int i = 0; i < iv.length; i++) {
            // After flip the position is 0, so each put overwrites index i just after get(i) has
            // read it.
            buffer.put((byte) (buffer.get(i) ^ iv[i]));
        }
        // The returned array is the internal buffer itself, so the next call overwrites it and
        // flush zeroes it.
        return buffer.array();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void flush() {
        SensitiveDataCleaner.clear(buffer.array());
    }
}
