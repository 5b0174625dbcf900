/*
 * Lists the TLS 1.3 PSK exchange modes with their wire codes and names; getMode turns a received
 * code into a mode and getDefaultPSKExchangeMode gives the fallback list.
 */
package com.rsa.jsse;

/**
 * The TLS 1.3 pre-shared key exchange modes (RFC 8446, 4.2.9).
 */
public enum PSKExchangeModes {

    /** PSK-only key establishment. */
    PSK_KE(0, "psk_ke"),

    /** PSK with (EC)DHE key establishment. */
    PSK_DHE_KE(1, "psk_dhe_ke");

    private final int value;

    private final String name;

    PSKExchangeModes(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * @return the code of the mode on the wire.
     */
    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * @param value a code from the wire.
     * @return the mode with the code, or null when unknown.
     */
    public static PSKExchangeModes getMode(int value) {
        for (PSKExchangeModes mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        // Unknown codes yield null instead of an exception, so callers must check before using the
        // result.
        return null;
    }

    /**
     * @return the modes used when none are configured, in order of preference.
     */
    public static PSKExchangeModes[] getDefaultPSKExchangeMode() {
        // A new array each call, so a caller that changes it affects no later call.
        return new PSKExchangeModes[]{PSK_DHE_KE};
    }
}
