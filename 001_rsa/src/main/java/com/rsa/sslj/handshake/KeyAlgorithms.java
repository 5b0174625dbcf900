/*
 * Normalizes key algorithm names, ignoring case, so that aliases such as ECDSA or DiffieHellman
 * compare equal to EC or DH.
 */
package com.rsa.sslj.handshake;

/**
 * Maps a JCA key algorithm name to its key type.
 */
final class KeyAlgorithms {

    private KeyAlgorithms() {
    }

    /**
     * "EC" for the names EC keys go by, "DH" for Diffie-Hellman keys, "RSA" for RSA and RSA-PSS
     * keys; any other name is returned as it is.
     */
    static String getKeyType(String algorithm) {
        // A null algorithm matches none of the tests, because equalsIgnoreCase returns false for
        // null, so null comes back unchanged.
        if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)
                || "ECDH".equalsIgnoreCase(algorithm)) {
            return "EC";
        }
        if ("DH".equalsIgnoreCase(algorithm) || "DiffieHellman".equalsIgnoreCase(algorithm)) {
            return "DH";
        }
        if ("RSA".equalsIgnoreCase(algorithm) || "RSASSA-PSS".equalsIgnoreCase(algorithm)) {
            return "RSA";
        }
        // Unrecognized names keep their original case; for example, "dsa" stays "dsa".
        return algorithm;
    }
}
