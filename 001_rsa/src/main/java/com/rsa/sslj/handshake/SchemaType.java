package com.rsa.sslj.handshake;

/**
 * The kinds of schema registered with DerSchemaRegistry.
 */
enum SchemaType {
    /** The DER form of a session kept in an external session cache. */
    SSL_SESSION
}
