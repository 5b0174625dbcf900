/*
 * Enumerates the TLS versions with their wire codes and JSSE names, and maps between them by
 * linear search. getSupportedVersions keeps a version when at least one suite allowed by the FIPS
 * and Suite B modes also runs on it. parseEnabled turns an application's array of protocol names
 * into versions.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The TLS protocol versions this implementation speaks. The constants are declared in ascending
 * order, so the natural order of the enum is the order of the versions.
 */
public enum ProtocolVersion {

    /** TLS 1.2, RFC 5246. */
    TLS_1_2(0x0303, "TLSv1.2"),
    /** TLS 1.3, RFC 8446. */
    TLS_1_3(0x0304, "TLSv1.3");

    private final int code;
    private final String name;

    private ProtocolVersion(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Returns the version as it is written on the wire, e.g. 0x0303 for TLS 1.2.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the JSSE name of the version, e.g. "TLSv1.2".
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns the version with the given wire code, or null if the code is unknown.
     */
    public static ProtocolVersion fromCode(int code) {
        // This is a linear scan over the constants; an unknown code gives null rather than an
        // exception.
        for (ProtocolVersion v : values()) {
            if (v.code == code) {
                return v;
            }
        }
        return null;
    }

    /**
     * Returns the version with the given JSSE name, or null if the name is unknown.
     */
    public static ProtocolVersion fromName(String name) {
        for (ProtocolVersion v : values()) {
            // The stored name is the receiver of equals, so a null name matches nothing and
            // returns null instead of throwing.
            if (v.name.equals(name)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Returns a new list of every version allowed in the given modes, in ascending order: those
     * with a suite the modes allow (the Suite B suites are all TLS 1.2 suites).
     */
    public static List<ProtocolVersion> getSupportedVersions(FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
        List<ProtocolVersion> versions = new ArrayList<ProtocolVersion>();
        List<CipherSuite> allowed = CipherSuite.suitesForMode(fipsMode, suiteBMode);
        for (ProtocolVersion v : values()) {
            // A version is kept when the mode's allowed suites and that version's suites share at
            // least one entry. Iterating values() keeps the result in ascending order. For
            // example, when every allowed suite runs only on TLS 1.2, only TLS_1_2 is kept.
            if (!Collections.disjoint(allowed, CipherSuite.suitesForVersions(Collections.singletonList(v)))) {
                versions.add(v);
            }
        }
        return versions;
    }

    /**
     * Returns a new list of the versions enabled by default in the given modes.
     */
    public static List<ProtocolVersion> getClientVersions(FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
        // This returns the same list as getSupportedVersions, so every supported version is
        // enabled by default.
        return getSupportedVersions(fipsMode, suiteBMode);
    }

    /**
     * Maps JSSE protocol names to versions, in the order given.
     *
     * @throws IllegalArgumentException if the array or a name in it is null or unknown.
     */
    public static List<ProtocolVersion> parseEnabled(String[] names, FIPS140Mode fipsMode,
            SuiteBMode suiteBMode) {
        if (names == null) {
            throw new IllegalArgumentException("Protocols cannot be null");
        }
        List<ProtocolVersion> versions = new ArrayList<ProtocolVersion>();
        for (String name : names) {
            // A null entry also fails here, because fromName returns null for it.
            ProtocolVersion v = fromName(name);
            if (v == null) {
                throw new IllegalArgumentException("Unsupported protocol: " + name);
            }
            // Duplicates keep their first position: {"TLSv1.3", "TLSv1.2", "TLSv1.3"} gives
            // [TLS_1_3, TLS_1_2]. An empty array gives an empty list.
            if (!versions.contains(v)) {
                versions.add(v);
            }
        }
        return versions;
    }
}
