package com.rsa.jsse;

import com.rsa.jsafe.crypto.FIPS140Context;

/**
 * The FIPS 140 mode a provider runs its crypto in. The values are those of the crypto library's
 * FIPS 140 context.
 */
public final class FIPS140Mode {

    /** Not in FIPS 140 mode. */
    public static final FIPS140Mode NON_FIPS140_MODE =
            new FIPS140Mode(FIPS140Context.NON_FIPS140_MODE, "NON_FIPS140_MODE");

    /** FIPS 140 mode. */
    public static final FIPS140Mode FIPS140_MODE =
            new FIPS140Mode(FIPS140Context.FIPS140_MODE, "FIPS140_MODE");

    /** FIPS 140 mode with the SSL key derivation allowed. */
    public static final FIPS140Mode FIPS140_SSL_MODE =
            new FIPS140Mode(FIPS140Context.FIPS140_SSL_MODE, "FIPS140_SSL_MODE");

    private static final FIPS140Mode[] MODES = {NON_FIPS140_MODE, FIPS140_MODE, FIPS140_SSL_MODE};

    private final int value;

    private final String name;

    private FIPS140Mode(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * @return the FIPS 140 context's value of this mode.
     */
    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the mode with the given FIPS 140 context value.
     *
     * @param value a FIPS 140 context mode value.
     * @return the mode.
     * @throws IllegalArgumentException when no mode has the value.
     */
    public static FIPS140Mode lookup(int value) {
        for (FIPS140Mode mode : MODES) {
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
        return mode == FIPS140_MODE || mode == FIPS140_SSL_MODE;
    }

    @Override
    public String toString() {
        return name;
    }
}
