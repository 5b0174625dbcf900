package com.rsa.sslj.handshake;

import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.jsse.FIPS140Mode;

/**
 * Utilities used to interrogate the CryptoJ FIPS 140 implementation.
 *
 */
public final class FipsUtils {

    /**
     * Integer value of FIPS140Mode.FIPS140_MODE.
     */
    public final static int fips140ModeValue = FIPS140Mode.FIPS140_MODE.getValue();

    /**
     * Integer value of FIPS140Mode.FIPS140_SSL_MODE.
     */
    public final static int fips140SslModeValue = FIPS140Mode.FIPS140_SSL_MODE.getValue();

    /**
     * Prevent instantiation
     */
    private FipsUtils() {
    }

    /**
     * This method gets the CryptoJ FIPS 140 context
     *
     * @return a {@link FIPS140Context}
     */
    public static FIPS140Context getFips140Context() {
        return CryptoJ.getFIPS140Context();
    }

    /**
     * @return true if CryptoJ is FIPS 140 compliant and in FIPS 140 mode,
     * false if otherwise
     */
    public static boolean isInFips140Mode() {

        // Compliance is checked first, and only then is the FIPS 140 context asked for its mode; a
        // non-compliant library always reports false.
        if (CryptoJ.isFIPS140Compliant()) {
            return CryptoJ.getFIPS140Context().isInFIPS140Mode();
        } else {
            return false;
        }
    }

    /**
     * @return true if CryptoJ reports itself FIPS 140 compliant, false if
     * otherwise
     */
    public static boolean isFips140Compliant() {
        // Reports compliance only; the library can be compliant without being in FIPS 140 mode.
        return CryptoJ.isFIPS140Compliant();
    }
}
