package com.rsa.jsse;

import com.rsa.jsafe.crypto.FIPS140Context;

/**
 * The FIPS 140 role a provider runs its crypto as. The values are those of the crypto library's
 * FIPS 140 context.
 */
public final class FIPS140Role {

    /** The user role. */
    public static final FIPS140Role USER_ROLE = new FIPS140Role(FIPS140Context.USER_ROLE, "USER_ROLE");

    private static final FIPS140Role[] ROLES = {USER_ROLE};

    private final int value;

    private final String name;

    private FIPS140Role(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * @return the FIPS 140 context's value of this role.
     */
    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the role with the given FIPS 140 context value.
     *
     * @param value a FIPS 140 context role value.
     * @return the role.
     * @throws IllegalArgumentException when no role has the value.
     */
    public static FIPS140Role lookup(int value) {
        for (FIPS140Role role : ROLES) {
            if (role.value == value) {
                return role;
            }
        }
        throw new IllegalArgumentException("Unknown FIPS 140 role: " + value);
    }

    @Override
    public String toString() {
        return name;
    }
}
