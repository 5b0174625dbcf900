// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.crypto;

/**
 * The FIPS 140 mode and role a provider is to run in. Immutable: setMode and setRole return a new
 * context holding the value, so the shared default context stays in non-FIPS mode and user role.
 */
public final class FIPS140Context {
    public static final int NON_FIPS140_MODE = 0;
    public static final int FIPS140_MODE = 1;
    public static final int FIPS140_SSL_MODE = 2;
    public static final int USER_ROLE = 0;
    public static final int CRYPTO_OFFICER_ROLE = 1;

    private final int mode;
    private final int role;

    FIPS140Context(int mode, int role) {
        this.mode = mode;
        this.role = role;
    }

    public FIPS140Context setMode(int newMode) throws JSAFE_InvalidUseException {
        if (newMode < NON_FIPS140_MODE || newMode > FIPS140_SSL_MODE) {
            throw new JSAFE_InvalidUseException("Not a FIPS 140 mode: " + newMode);
        }
        return new FIPS140Context(newMode, role);
    }

    public FIPS140Context setRole(int newRole) throws JSAFE_InvalidUseException {
        if (newRole != USER_ROLE && newRole != CRYPTO_OFFICER_ROLE) {
            throw new JSAFE_InvalidUseException("Not a FIPS 140 role: " + newRole);
        }
        return new FIPS140Context(mode, newRole);
    }

    public int getModeValue() {
        return mode;
    }

    public int getRoleValue() {
        return role;
    }

    public boolean isInFIPS140Mode() {
        return mode != NON_FIPS140_MODE;
    }
}
