package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a signature algorithm identifier, used to describe the
 * signature to public key algorithms used to verify a handshake message
 * signature.
 */
public enum SignatureAlgorithm {

    /**
     * Codes must agree with the cases in fromCode and matchesName; a new constant needs a case in
     * both.
     */
    RSA ((1), "RSA"),
    RSA_PSS ((2), "RSAPSS"),
    DSA ((3), "DSA"),
    EC ((4), "EC");

    private final byte code;
    private final String algorithmName;
    private static final byte[] codes;
    static {
        // Built after the constants exist. This order, with EC first, is the order getCodes
        // returns, not the declaration order.
        codes = new byte[] {
                  EC.getCode(),
                  RSA.getCode(),
                  RSA_PSS.getCode(),
                  DSA.getCode()};
    }
    /**
     * Initialize the enum
     * @param code integer representation of signature algorithm
     */
    SignatureAlgorithm(int code, String algorithmName) {

        // the code used to represent the enum value
        this.code = (byte) code;
        this.algorithmName = algorithmName;
    }

    /**
     * Retrieves a copy of the array containing the enabled signature
     * algorithm codes.
     *
     * @return The enabled signature algorithm codes
     */
    public static byte[] getCodes() {
        // Cloned so callers cannot alter the shared array.
        return codes.clone();
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    /**
     * byte code for this signature algorithm
     *
     * @return byte code
     */
    byte getCode() {
        return code;
    }

    /**
     * Verifies if the specified name matches this signature algorithm
     * identifier. The name check is meant to verify if this enum
     * value is compatible with the specified name during key operations.
     *
     * @param name The name to verify
     * @return True of the name corresponds to this enum value
     */
    public boolean matchesName(String name) {

        // These are key-operation names, which differ from algorithmName for RSA_PSS. The name
        // must not be null.
        switch (code) {
        case 1:
            if (name.equalsIgnoreCase("RSA")) {

                return true;
            }
            break;

        case 2:
            if (name.equalsIgnoreCase("RSA/PKCS1V2PSS")) {

                return true;
            }
            break;

        case 3:
            if (name.equalsIgnoreCase("DSA")) {

                return true;
            }
            break;

        case 4:
            /* Allows any EC key agreement algorithm, including
             * ECDH and ECDHC.
             */
            if (name.startsWith("EC")) {

                return true;
            }
            break;

        default:
            break;
        }

        return false;
    }

    /**
     * Returns an array of signature algorithm descriptors from the specified
     * byte array. Duplicate entries will be included in the returned array.
     *
     * @param codes The byte array representation of the signature algorithms
     *
     * @return An array of signature algorithms, or null if the specified byte
     * array is null
     */
    public static SignatureAlgorithm[] fromCodes(byte[] codes) {
        if (codes == null) {

            return null;
        }

        List<SignatureAlgorithm> sig = new ArrayList<SignatureAlgorithm>();
        SignatureAlgorithm s;

        // Unknown codes are dropped and duplicates kept; an empty input yields an empty array.
        for (int i = 0; i < codes.length; i++) {
            s = SignatureAlgorithm.fromCode(codes[i]);

            if (s != null) {
                sig.add(s);
            }
        }

        return sig.toArray(new SignatureAlgorithm[]{});
    }

    /**
     * Returns the SignatureAlgorithm value identified with the given code.
     * @param code byte code
     * @return SignatureAlgorithm value.
     */
    public static SignatureAlgorithm fromCode(byte code) {
        // Codes outside 1 to 4 yield null.
        switch (code) {
        case 1:

            return RSA;
        case 2:

            return RSA_PSS;
        case 3:

            return DSA;
        case 4:

            return EC;
        default:

            return null;
        }
    }

    /**
     * Returns the name of this signature algorithm, such as
     * RSA.
     */
    @Override
    public String toString() {
        return algorithmName;
    }

}
