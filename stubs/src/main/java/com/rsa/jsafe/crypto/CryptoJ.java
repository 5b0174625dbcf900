// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.crypto;

/** Stands in for the library in its FIPS 140 capable form (001_rsa probes this class by name). */
public final class CryptoJ {
    private static final FIPS140Context DEFAULT_CONTEXT =
        new FIPS140Context(FIPS140Context.NON_FIPS140_MODE, FIPS140Context.USER_ROLE);

    private CryptoJ() {
    }

    public static boolean isFIPS140Compliant() {
        return true;
    }

    /** The default context: non-FIPS mode, user role. */
    public static FIPS140Context getFIPS140Context() {
        return DEFAULT_CONTEXT;
    }
}
