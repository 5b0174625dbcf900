/*
 * Wraps the single FIPS 140 role, USER_ROLE, around its FIPS140Context constant; getValue hands
 * the constant to the crypto library and lookup maps a constant back to the role.
 */
package com.rsa.jsse;

import com.rsa.jsafe.crypto.FIPS140Context;

/**
 * The FIPS 140 role a provider runs its crypto as. The values are those of the crypto library's
 * FIPS 140 context.
 */
public enum FIPS140Role {

    /** The user role. */
    USER_ROLE(FIPS140Context.USER_ROLE);

    private final int value;

    FIPS140Role(int value) {
        this.value = value;
    }

    /**
     * @return the FIPS 140 context's value of this role.
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns the enum constant name, e.g. "USER_ROLE".
     */
    public String getName() {
        return name();
    }

    /**
     * Returns the role with the given FIPS 140 context value.
     *
     * @param value a FIPS 140 context role value.
     * @return the role.
     * @throws IllegalArgumentException when no role has the value.
     */
    public static FIPS140Role lookup(int value) {
        // With one role, any value other than FIPS140Context.USER_ROLE throws
        // IllegalArgumentException.
        for (FIPS140Role role : values()) {
            if (role.value == value) {
                return role;
            }
        }
        throw new IllegalArgumentException("Unknown FIPS 140 role: " + value);
    }
}
