package com.rsa.sslj.handshake;

/**
 * Class used for determining FIPS 140 status.
 * 
 * The status is determined once, when this class is initialized, and is
 * then returned on the isFipsCompliant call.
 */

public final class FipsStatus {

    private static boolean initFailed;

    /**
     * Declared before the static block so its initializer runs first. If it were placed after the
     * block, the "" assignment would erase the recorded error.
     */
    private static String initError = "";

    private static final boolean fipsCompliant;

    static {
        fipsCompliant = detectFipsCompliance();
    }

    private static boolean detectFipsCompliance() {

        boolean compliant = false;

        // Without CryptoJ, FipsUtils is never touched. A missing class raises an Error, which the
        // catch below would not intercept.
        if (!FipsSslContextConfig.CRYPTOJ_PRESENT) {
            compliant = false;
        } else {
            try {
                compliant = FipsUtils.isFips140Compliant();
            } catch (Exception e) {
                initError += e.getMessage();
                initFailed = true;
            }
        }

        return compliant;

    }

    /**
     * Prevent instantiation.
     */
    private FipsStatus() {
    }

    /**
     * Check FIPS compliance.
     *
     * @return true if it is FIPS compliant, false if otherwise.
     */
    public static boolean isFipsCompliant() {

        if (!initFailed) {
            return fipsCompliant;
        } else {
            throw new EngineRuntimeException(initError);
        }

    }
}
