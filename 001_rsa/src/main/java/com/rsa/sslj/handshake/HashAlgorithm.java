/*
 * Lists digest algorithms with the short names, JCA names and byte lengths that other handshake
 * code needs, and computes each one's empty-input digest on first use. KeyDerivation turns a PRF
 * hash name back into a constant with valueOf. The constant names must therefore stay equal to the
 * short names, as SHA256 and "SHA256" are now.
 */
package com.rsa.sslj.handshake;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hash algorithms used by cipher suites and signature schemes. getName() gives the short name
 * that is joined into other algorithm names ("Hmac" + name, name + "with" + key type), and
 * getAlgorithmName() the MessageDigest name. NULL stands for "no hash": both names are null and
 * the length is 0.
 */
public enum HashAlgorithm {

    NULL(null, null, 0),
    SHA1("SHA1", "SHA-1", 20),
    SHA224("SHA224", "SHA-224", 28),
    SHA256("SHA256", "SHA-256", 32),
    SHA384("SHA384", "SHA-384", 48),
    SHA512("SHA512", "SHA-512", 64);

    private final String name;
    private final String algorithmName;
    private final int digestLength;
    /**
     * Filled by the first getEmptyHash call and cached after that; it is read and written only
     * under that method's lock on the constant.
     */
    private byte[] emptyHash;

    private HashAlgorithm(String name, String algorithmName, int digestLength) {
        this.name = name;
        this.algorithmName = algorithmName;
        this.digestLength = digestLength;
    }

    /**
     * Returns the short name, e.g. "SHA256", or null for NULL.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the MessageDigest algorithm name, e.g. "SHA-256", or null for NULL.
     */
    public String getAlgorithmName() {
        return algorithmName;
    }

    /**
     * Returns the length of the digest in bytes.
     */
    public int getDigestLength() {
        return digestLength;
    }

    /**
     * Returns the digest of the empty string (a copy), or an empty array for NULL.
     */
    public synchronized byte[] getEmptyHash() {
        // Because the method is synchronized, at most one thread computes the cache for each
        // constant. NULL caches an empty array because it has no digest to run.
        if (emptyHash == null) {
            if (algorithmName == null) {
                emptyHash = new byte[0];
            } else {
                try {
                    // digest() with no prior update gives the hash of zero bytes, for example 32
                    // bytes for SHA256. If the algorithm is missing, the error becomes
                    // EngineRuntimeException and the cache stays unset, so the next call tries
                    // again.
                    emptyHash = MessageDigest.getInstance(algorithmName).digest();
                } catch (NoSuchAlgorithmException e) {
                    throw new EngineRuntimeException(e);
                }
            }
        }
        // Cloned so that callers cannot alter the cached array.
        return emptyHash.clone();
    }
}
