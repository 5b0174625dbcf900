// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * GCM parameters of the provider's AEAD ciphers: tag length in bytes (default 16), the number of
 * bytes at the start of the input that are associated data (default 0) and the IV. A 4-byte IV is
 * the TLS 1.2 implicit salt: the cipher then adds the 8-byte explicit nonce itself.
 */
public class GCMParameterSpec implements AlgorithmParameterSpec {
    private static final int DEFAULT_TAG_LENGTH = 16;

    private final int tagLength;
    private final long aadLength;
    private final byte[] iv;

    public GCMParameterSpec(byte[] iv) {
        this(DEFAULT_TAG_LENGTH, 0L, iv, true);
    }

    public GCMParameterSpec(byte[] iv, boolean copy) {
        this(DEFAULT_TAG_LENGTH, 0L, iv, copy);
    }

    public GCMParameterSpec(long aadLength, byte[] iv) {
        this(DEFAULT_TAG_LENGTH, aadLength, iv, true);
    }

    public GCMParameterSpec(int tagLength, long aadLength, byte[] iv) {
        this(tagLength, aadLength, iv, true);
    }

    public GCMParameterSpec(long aadLength, byte[] iv, boolean copy) {
        this(DEFAULT_TAG_LENGTH, aadLength, iv, copy);
    }

    public GCMParameterSpec(int tagLength, long aadLength, byte[] iv, boolean copy) {
        this.tagLength = tagLength;
        this.aadLength = aadLength;
        this.iv = copy ? iv.clone() : iv;
    }

    public int getTagLength() {
        return tagLength;
    }

    public long getAuthenticatedDataLength() {
        return aadLength;
    }

    /** The cipher reads the IV only through this method (subclasses keep the real one). */
    public byte[] getInitializationVector() {
        return iv.clone();
    }
}
