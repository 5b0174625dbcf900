/*
 * Holds one key_share entry as a named group plus its encoded public value. The PublicKey
 * constructor hands the encoding to KeyExchangeUtil for the given group, and getEncodedLength
 * sizes the wire form.
 */
package com.rsa.sslj.handshake;

import java.security.PublicKey;

/**
 * One key_share entry (RFC 8446 section 4.2.8): a named group and the encoded public value.
 * On the wire it is the 2-byte group, a 2-byte length and the key bytes.
 */
public final class KeyShareEntry {

    private final NamedGroup group;
    private final byte[] keyExchange;

    public KeyShareEntry(NamedGroup group, byte[] keyExchange) {
        this.group = group;
        // The array is stored as given, and getKeyExchange returns that same array.
        this.keyExchange = keyExchange;
    }

    /**
     * Encodes the public key as the group requires.
     */
    public KeyShareEntry(NamedGroup group, PublicKey publicKey) {
        this(group, KeyExchangeUtil.encodePublicKey(publicKey, group));
    }

    public NamedGroup getGroup() {
        return group;
    }

    public byte[] getKeyExchange() {
        return keyExchange;
    }

    /**
     * Returns the encoded size of the entry: 2 bytes group, 2 bytes length and the key.
     */
    public int getEncodedLength() {
        return 4 + keyExchange.length;
    }
}
