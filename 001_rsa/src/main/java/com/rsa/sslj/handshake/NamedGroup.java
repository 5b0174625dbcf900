/*
 * Enumerates the TLS key-exchange groups, elliptic-curve and finite-field, each carrying its wire
 * id, its name and an estimated security strength in bits. Lookups by id or by name scan values()
 * in declaration order and fall back to UNKNOWN instead of returning null. getPreferred returns a
 * copy of a fixed preference order.
 */
package com.rsa.sslj.handshake;

public enum NamedGroup {

    /* Elliptic Curve Groups (ECDHE)
    */
    SECT163K1 ("sect163k1", 1, 80, false, false),
    SECT233K1 ("sect233k1", 6, 112, false, false),
    SECT233R1 ("sect233r1", 7, 112, false, false),
    SECT283K1 ("sect283k1", 9, 128, false, false),
    SECT283R1 ("sect283r1", 10, 128, false, false),
    SECT409K1 ("sect409k1", 11, 192, false, false),
    SECT409R1 ("sect409r1", 12, 192, false, false),
    SECT571K1 ("sect571k1", 13, 256, false, false),
    SECT571R1 ("sect571r1", 14, 256, false, false),
    SECP192R1 ("secp192r1", 19, 80, false, false),
    SECP224R1 ("secp224r1", 21, 112, false, false),
    SECP256R1 ("secp256r1", 23, 128, false, false),
    SECP384R1 ("secp384r1", 24, 192, false, false),
    SECP521R1 ("secp521r1", 25, 256, false, false),

    /* Finite Field Groups (DHE)
    */
    FFDHE2048 ("ffdhe2048", 0x100, 112, true, false),
    FFDHE3072 ("ffdhe3072", 0x101, 128, true, false),
    FFDHE4096 ("ffdhe4096", 0x102, 152, true, false),

    /* Placeholder for unknown groups
    */
    UNKNOWN ("unknown group", 0x0, 0, false, false);

    /**
     * The order of this array sets the preference order. getPreferred clones it so that callers
     * cannot reorder or overwrite the shared array.
     */
    private static final NamedGroup[] preferredGroups = {
        SECP256R1,
        SECP384R1,
        SECP521R1,
        FFDHE2048,
        FFDHE3072,
        FFDHE4096
    };

    private final String groupName;
    private final int groupId;
    private final int securityBits;
    private final boolean finiteField;
    /**
     * Every constant passes false here, so isApproved returns false for all of them.
     */
    private final boolean approved;

    public static NamedGroup[] getPreferred() {
        return preferredGroups.clone();
    }

    NamedGroup(String groupName, int id, int securityBits,
            boolean finiteField, boolean approved) {

        this.groupName = groupName;
        this.groupId   = id;
        this.securityBits = securityBits;
        this.finiteField = finiteField;
        this.approved = approved;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getSecurityBits() {
        return securityBits;
    }

    /**
     * Derived from finiteField, so UNKNOWN, which passes false, reports itself as an elliptic
     * curve.
     */
    public boolean isEllipticCurve() {
        return !finiteField;
    }

    public boolean isFiniteField() {
        return finiteField;
    }

    public boolean isApproved() {
        return approved;
    }

    /**
     * UNKNOWN carries id 0x0, so an id of 0 and any unmatched id both return UNKNOWN.
     */
    public static NamedGroup byGroupId(int groupId) {
        for (NamedGroup group : NamedGroup.values()) {
            if (group.getGroupId() == groupId) {

                return group;
            }
        }

        return NamedGroup.UNKNOWN;
    }

    /**
     * The match ignores case, so "SECP256R1" finds secp256r1. A null name matches nothing and
     * yields UNKNOWN, as does the literal name "unknown group".
     */
    public static NamedGroup byGroupName(String groupName) {
        for (NamedGroup group : NamedGroup.values()) {
            if (group.getGroupName().equalsIgnoreCase(groupName)) {

                return group;
            }
        }

        return NamedGroup.UNKNOWN;
    }
}
