package com.rsa.sslj.handshake;

/**
 * Schemas of the version field that leads a versioned structure.
 */
enum VersionSchema {
    /** The leading INTEGER version of a SEQUENCE, read after the SEQUENCE header. */
    VERSION_HEADER
}
