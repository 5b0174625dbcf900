package com.rsa.jsse.engine.util;

import com.rsa.jsse.SuiteBMode;
import com.rsa.sslj.handshake.CipherSuite;

public final class SuiteBChecks {

    private SuiteBChecks() {
    }

    /* 'mode' is the active Suite B mode of the engine requesting the check.
     * 'suite' is required to meet a level of security requirements
     * determined by 'mode'. */
    public static boolean meetsSuiteBLevel(SuiteBMode mode, CipherSuite suite) {
        // Without a mode no suite qualifies.
        if (mode == null) {
            return false;
        }

        SuiteBMode.SecurityLevel modeLevel = mode.getSecurityLevel();

        switch (modeLevel) {
            // Both combined levels check the combined loose list; single levels use their own loose
            // lists. NONE falls to default and fails.
            case LEVEL_128_AND_192:
            case LEVEL_192_AND_128:
                return suite.isInSuiteB128192Loose();

            case LEVEL_128:
                return suite.isInSuiteB128Loose();

            case LEVEL_192:
                return suite.isInSuiteB192Loose();

            default:
                return false;
        }
    }

    /**
     * Enabled only for a non-null mode whose level is not NONE.
     */
    public static boolean isSuiteBEnabled(SuiteBMode mode) {
        return (mode != null) && (mode.getSecurityLevel() != SuiteBMode.SecurityLevel.NONE);
    }

}
