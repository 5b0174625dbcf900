/*
 * Supplies consecutive 64-bit record sequence numbers starting at 0; each call returns the current
 * value and then advances it. All methods are synchronized, so one counter can be shared across
 * threads.
 */
package com.rsa.sslj.handshake;

/**
 * Records sequence numbers. These are used in the TLS record encryption/decryption nonces.
 * <p>
 * The first record transmitted under a particular traffic key MUST use
 * sequence number 0.
 */
public class SequenceCounter {

    /**
     * The length of the sequence number encoding in bytes.
     */
    static final int SEQUENCE_LENGTH = 8;

    /**
     * The sequence number.
     */
    private long value;

    /**
     * Indicates that the sequence number has overflowed.
     */
    private boolean overflowed;

    /**
     * Returns the next sequence number for encoding in the nonce and increments the number.
     * @return The current sequence number.
     */
    public synchronized long nextSequence() {
        long current = value++;
        // The overflow flag is set only when the value wraps to zero: a counter at -1 returns -1
        // and sets the flag, while passing from Long.MAX_VALUE to Long.MIN_VALUE does not.
        // setValue never clears the flag.
        if(value == 0) {
            overflowed = true;
        }
        return current;
    }

    /**
     * The sequence number has overflowed.
     * @return True if the sequence number has wrapped around, false otherwise.
     */
    public synchronized boolean isOverflowed() {
        return overflowed;
    }

    /**
     * Sets the sequence number.
     * @param value The value to set the sequence number to.
     */
    protected synchronized void setValue(long value) {
        this.value = value;
    }
}
