/*
 * Wraps bytes as an ASN.1 OCTET STRING and copies them on entry and on exit, so the held bytes
 * never change after construction.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ArrayCopier;

/**
 * An ASN.1 OCTET STRING.
 */
final class DerOctetString extends DerValue {

    private final byte[] value;

    DerOctetString(byte[] value) {
        this.value = ArrayCopier.copy(value);
    }

    byte[] getValue() {
        return ArrayCopier.copy(value);
    }

    @Override
    byte[] getEncoded() {
        return DerCodec.encodeTlv(DerCodec.TAG_OCTET_STRING, value);
    }
}
