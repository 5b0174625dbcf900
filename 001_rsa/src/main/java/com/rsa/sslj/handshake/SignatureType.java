package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature type definitions.
 *
 */
public enum SignatureType {

    /**
     * RSA signature type.
     */
    RSA(0x01, "RSA", "RSA"),

    /**
     * DSA signature type.
     */
    DSA(0x02, "DSA", "DSA"),

    /**
     * EC signature type.
     */
    EC(0x40, "EC", "ECDSA");

    private final byte code;
    /**
     * This field is separate from Enum.name(); toString returns it as well.
     */
    private final String name;
    private final String protocolName;

    SignatureType(int code, String name, String protocolName) {
        this.code = (byte) code;
        this.name = name;
        this.protocolName = protocolName;
    }

    /**
     * Listed EC, RSA, DSA, which differs from declaration order. It is built after the constants,
     * so their codes are already set.
     */
    private static final byte[] codes = { EC.getCode(),
            RSA.getCode(), DSA.getCode() };

    /**
     * Returns the codes for all signature types.
     *
     * @return the codes for all signature types
     */
    public static byte[] getCodes() {
        // A copy, so callers cannot change the shared array.
        return codes.clone();
    }

    /**
     * Returns the name for this signature type.
     *
     * @return the name for this signature type
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the code for this signature type.
     *
     * @return the code for this signature type
     */
    byte getCode() {
        return this.code;
    }

    /**
     * Returns the protocol name for this signature type.
     *
     * @return the protocol name for this signature type
     */
    public String getProtocolName() {
        return protocolName;
    }

    /**
     * Returns the signature types for the specified codes.
     *
     * @param codes
     *            the codes
     *
     * @return the signature types for the specified codes
     */
    public static SignatureType[] fromCodes(byte[] codes) {
        // Null stays null; unknown codes are dropped, so an all-unknown or empty input gives an
        // empty array.
        if (codes == null) {
            return null;
        }

        List<SignatureType> types = new ArrayList<SignatureType>();
        for (int i = 0; i < codes.length; i++) {
            SignatureType type = fromCode(codes[i]);
            if (type != null) {
                types.add(type);
            }
        }
        return types.toArray(new SignatureType[0]);
    }

    /**
     * Returns the signature type for the specified code.
     *
     * @param code
     *            the code
     *
     * @return the signature type, or {@code null} if none exists for the
     *         specified code
     */
    public static SignatureType fromCode(byte code) {
        // Must list the same codes as the constants above.
        switch (code) {
            case 0x01:
                return RSA;
            case 0x02:
                return DSA;
            case 0x40:
                return EC;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return this.name;
    }

}
