/*
 * Maps each FIPS 140 mode to its int constant in FIPS140Context. Callers pass that constant to the
 * crypto library through getValue, and lookup turns a constant back into a mode. isFIPSMode groups
 * the two modes that run in FIPS 140.
 */
package com.rsa.jsse;

import com.rsa.jsafe.crypto.FIPS140Context;

/**
 * The FIPS 140 mode a provider runs its crypto in. The values are those of the crypto library's
 * FIPS 140 context.
 */
public enum FIPS140Mode {

    /** Not in FIPS 140 mode. */
    NON_FIPS140_MODE(FIPS140Context.NON_FIPS140_MODE),

    /** FIPS 140 mode. */
    FIPS140_MODE(FIPS140Context.FIPS140_MODE),

    /** FIPS 140 mode with the SSL key derivation allowed. */
    FIPS140_SSL_MODE(FIPS140Context.FIPS140_SSL_MODE);

    private final int value;

    FIPS140Mode(int value) {
        this.value = value;
    }

    /**
     * @return the FIPS 140 context's value of this mode.
     */
    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }

    /**
     * Returns the mode with the given FIPS 140 context value.
     *
     * @param value a FIPS 140 context mode value.
     * @return the mode.
     * @throws IllegalArgumentException when no mode has the value.
     */
    public static FIPS140Mode lookup(int value) {
        // A linear scan over the three modes; an int that matches none of them throws rather than
        // returning null.
        for (FIPS140Mode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown FIPS 140 mode: " + value);
    }

    /**
     * @param mode a mode, may be null.
     * @return true for the FIPS 140 modes.
     */
    public static boolean isFIPSMode(FIPS140Mode mode) {
        // Null and NON_FIPS140_MODE both give false.
        return mode == FIPS140_MODE || mode == FIPS140_SSL_MODE;
    }
}
