/*
 * Holds a PSK identity, its key and the hash it pairs with. The arrays pass through
 * ArrayCopier.copy on construction and on each get, and PskKeyManager matches identities through
 * these getters.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ArrayCopier;

/**
 * A pre-shared key with its identity and the hash it is used with (TLS 1.3 external PSK, RFC
 * 8446 4.2.11; TLS 1.2 PSK suites, RFC 4279).
 */
public final class PskCredential {

    private final byte[] identity;

    private final byte[] key;

    private final HashAlgorithm hash;

    /**
     * @param identity the PSK identity.
     * @param key the pre-shared key.
     * @param hash the hash of the TLS 1.3 cipher suites the key may be used with.
     */
    public PskCredential(byte[] identity, byte[] key, HashAlgorithm hash) {
        // All three values are required, so a null fails at once with IllegalArgumentException
        // rather than at first use.
        if (identity == null || key == null || hash == null) {
            throw new IllegalArgumentException("PSK identity, key and hash must be set");
        }
        this.identity = ArrayCopier.copy(identity);
        this.key = ArrayCopier.copy(key);
        this.hash = hash;
    }

    public byte[] getIdentity() {
        return ArrayCopier.copy(identity);
    }

    public byte[] getKey() {
        return ArrayCopier.copy(key);
    }

    public HashAlgorithm getHash() {
        return hash;
    }
}
