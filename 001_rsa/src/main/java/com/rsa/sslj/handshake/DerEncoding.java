package com.rsa.sslj.handshake;

/**
 * The ASN.1 encoding rules DerCodec reads.
 */
enum DerEncoding {
    /** Distinguished Encoding Rules (X.690). */
    DER
}
