/*
 * Wraps the DER bytes of a certificate and copies them both when stored and when returned, so
 * neither array can change the held encoding. DerCodec.decodeValue builds one from the element
 * encoding of an ANY field.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ArrayCopier;

/**
 * An X.509 certificate held as its DER encoding. Values of ASN.1 type ANY are read back as this
 * type, the only one the registered schemas carry in an ANY field.
 */
final class DerCertificate extends DerValue {

    private final byte[] encoding;

    DerCertificate(byte[] encoding) {
        this.encoding = ArrayCopier.copy(encoding);
    }

    @Override
    byte[] getEncoded() {
        return ArrayCopier.copy(encoding);
    }
}
