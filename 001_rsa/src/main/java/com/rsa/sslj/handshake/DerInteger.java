/*
 * Holds an ASN.1 INTEGER as a BigInteger and DER-encodes it through DerCodec's TLV helper.
 */
package com.rsa.sslj.handshake;

import java.math.BigInteger;

/**
 * An ASN.1 INTEGER.
 */
final class DerInteger extends DerValue {

    private final BigInteger value;

    DerInteger(BigInteger value) {
        this.value = value;
    }

    int intValue() {
        return value.intValue();
    }

    long longValue() {
        return value.longValue();
    }

    @Override
    byte[] getEncoded() {
        // toByteArray gives the minimal two's complement form, so 128 encodes with content 00 80.
        return DerCodec.encodeTlv(DerCodec.TAG_INTEGER, value.toByteArray());
    }
}
