/*
 * Counts down the bytes still allowed under one key, starting from the limit that
 * SecurityProperties gives for the algorithm name, and latches a flag once the count reaches zero
 * or below. When no limit is configured, nothing is counted.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

/**
 * Tracker for key usage limits.
 */
public class KeyLimitTracker {

    /**
     * Algorithm name for messages.
     */
    private final String algorithm;

    /**
     * The maximum number of bytes that can be used with the key.
     */
    private Long countdown;

    /**
     * The flag to indicate that the key limit is reached.
     */
    private boolean exhausted;

    /**
     * Constructor.
     * @param algorithm Algorithm name for messages.
     */
    public KeyLimitTracker(String algorithm) {
        this.algorithm = algorithm;
        countdown = SecurityProperties.getKeyLimits().getLimit(algorithm);
        if (countdown != null && Debug.isVerbose()) {
            Debug.println(this.algorithm + " key limit countdown: " + countdown);
        }
    }

    /**
     * Decrements countdown value.
     * @param value Value to decrement by. Cannot be negative.
     */
    public void decrement(int value) {
        // decrement(0) is accepted, and it still sets exhausted if the configured limit was zero
        // or less.
        if (value < 0) {
            throw new IllegalArgumentException("Key limit countdown decrement can't be negative");
        }
        // A null countdown means no limit applies; once the key is exhausted, later decrements
        // leave the countdown unchanged.
        if (countdown == null || exhausted) {
            return;
        }
        // The count may go below zero. Example: with a limit of 100, decrement(60) leaves 40, and
        // decrement(50) leaves -10 and sets exhausted.
        countdown -= value;
        if (countdown <= 0L) {
            exhausted = true;
            if (Debug.isVerbose()) {
                Debug.println(algorithm + " key limit countdown complete");
            }
        }
    }

    /**
     * Key limit is exhausted
     * @return Returns true if key limit is exhausted; false otherwise
     */
    public boolean isExhausted() {
        return exhausted;
    }

    /**
     * @return The remaining countdown, or null if no key limit applies.
     */
    Long getCountdown() {
        return countdown;
    }
}
