/*
 * Encodes a server name extension that has no names and an empty body.
 */
package com.rsa.sslj.handshake;

public final class EmptyServerNameExtension extends ServerNameExtension {

    public EmptyServerNameExtension() {
        encode();
    }
}
