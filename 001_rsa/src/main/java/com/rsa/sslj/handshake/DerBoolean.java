/*
 * Holds one boolean and encodes it as a DER BOOLEAN, with true as the octet 0xFF and false as
 * 0x00, so true encodes as 01 01 FF.
 */
package com.rsa.sslj.handshake;

/**
 * An ASN.1 BOOLEAN.
 */
final class DerBoolean extends DerValue {

    private final boolean value;

    DerBoolean(boolean value) {
        this.value = value;
    }

    boolean getValue() {
        return value;
    }

    @Override
    byte[] getEncoded() {
        return DerCodec.encodeTlv(DerCodec.TAG_BOOLEAN, new byte[]{value ? (byte) 0xFF : 0});
    }
}
