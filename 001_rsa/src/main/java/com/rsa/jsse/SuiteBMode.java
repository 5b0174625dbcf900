/*
 * Holds an immutable pair of Suite B security level and enforcement level plus a display name.
 * Three constants cover the off, 128-bit strict and 192-bit strict cases, and getInstance builds
 * any other combination. equals is not overridden, so modes compare by identity and two
 * getInstance results with the same levels are different objects.
 */
package com.rsa.jsse;

/**
 * The Suite B (RFC 6460) settings of a provider: the security level or levels it allows, and
 * whether the Suite B rules are enforced strictly or only preferred.
 */
public final class SuiteBMode {

    /**
     * The Suite B security levels. A two-level value allows both, the first one preferred.
     */
    public enum SecurityLevel {
        NONE,
        LEVEL_128,
        LEVEL_192,
        LEVEL_128_AND_192,
        LEVEL_192_AND_128
    }

    /**
     * STRICT allows only Suite B choices; PREFERRED puts them first and falls back to others.
     */
    public enum EnforcementLevel {
        STRICT,
        PREFERRED
    }

    /**
     * The Suite B status of a negotiated connection.
     */
    public enum ConnectionStatus {
        NOT_SUITEB
    }

    /** Suite B off. */
    public static final SuiteBMode NON_SUITEB_MODE =
            new SuiteBMode(SecurityLevel.NONE, EnforcementLevel.PREFERRED, "NON_SUITEB_MODE");

    /** Suite B at the 128-bit level, strictly enforced. */
    public static final SuiteBMode SUITEB_MODE_128 =
            new SuiteBMode(SecurityLevel.LEVEL_128, EnforcementLevel.STRICT, "SUITEB_MODE_128");

    /** Suite B at the 192-bit level, strictly enforced. */
    public static final SuiteBMode SUITEB_MODE_192 =
            new SuiteBMode(SecurityLevel.LEVEL_192, EnforcementLevel.STRICT, "SUITEB_MODE_192");

    private final SecurityLevel securityLevel;

    private final EnforcementLevel enforcementLevel;

    private final String name;

    private SuiteBMode(SecurityLevel securityLevel, EnforcementLevel enforcementLevel, String name) {
        this.securityLevel = securityLevel;
        this.enforcementLevel = enforcementLevel;
        this.name = name;
    }

    /**
     * Returns a Suite B mode for the given levels.
     *
     * @param securityLevel the security level or levels.
     * @param enforcementLevel whether the rules are enforced or only preferred.
     * @return the mode.
     */
    public static SuiteBMode getInstance(SecurityLevel securityLevel, EnforcementLevel enforcementLevel) {
        // Both levels are checked before NONE is tested, so a null enforcement level throws even
        // with NONE.
        if (securityLevel == null || enforcementLevel == null) {
            throw new IllegalArgumentException("Suite B levels cannot be null");
        }
        // NONE always maps to NON_SUITEB_MODE, whose enforcement is PREFERRED, so
        // getInstance(NONE, STRICT).getEnforcementLevel() returns PREFERRED.
        if (securityLevel == SecurityLevel.NONE) {
            return NON_SUITEB_MODE;
        }
        // The predefined constants are never returned here: getInstance(LEVEL_128, STRICT) is a
        // new object named SUITEB_MODE_LEVEL_128_STRICT, not SUITEB_MODE_128.
        return new SuiteBMode(securityLevel, enforcementLevel, "SUITEB_MODE_" + securityLevel + "_" + enforcementLevel);
    }

    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public EnforcementLevel getEnforcementLevel() {
        return enforcementLevel;
    }

    @Override
    public String toString() {
        // Returns the name given at construction, e.g. NON_SUITEB_MODE for the off constant.
        return name;
    }
}
