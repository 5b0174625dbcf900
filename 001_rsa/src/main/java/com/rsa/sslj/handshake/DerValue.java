package com.rsa.sslj.handshake;

/**
 * A DER encoded ASN.1 value.
 */
abstract class DerValue {

    /**
     * @return the complete encoding: identifier, length and contents.
     */
    abstract byte[] getEncoded();
}
