package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * Common Digest wrapper
 * 
 */
public class Digest {
    private final MessageDigest digest;

    /**
     * @param jsafeProvider
     *            The provider to use to find algorithms.
     * @param name
     *            The name of the digest algorithm e.g SHA1.
     */
    public Digest(JsafeJCE jsafeProvider, String name) {
        try {
            // Lookup is bound to the given provider; an unknown name becomes an unchecked
            // EngineRuntimeException.
            digest = MessageDigest.getInstance(name, jsafeProvider);
        } catch (NoSuchAlgorithmException e) {
            throw new EngineRuntimeException(
                    "Unable to get digest algorithm during initialization.", e);
        }
    }

    /**
     * Update digest with given input
     * 
     * @param input
     *            data to hash
     */
    public void update(byte[] input) {
        digest.update(input, 0, input.length);
    }

    /**
     * Return the digest output
     * 
     * @return Digest bytes
     */
    public byte[] digest() {
        // MessageDigest.digest() resets its state, so the same instance can hash new input
        // afterwards.
        return digest.digest();
    }
    
    /**
     * Convenience method to use the HashAlgorithm enum as the digest algorithm
     */
    public static byte[] hash(byte[] toDigest, HashAlgorithm hashAlgorithm, Provider provider) {
        return hash(toDigest, hashAlgorithm.getAlgorithmName(), provider);
    }
    
    /**
     * Use the supplied digest algorithm, from the given provider, 
     * to obtain a digest on the data given
     * @param toDigest the data to hash
     * @param hashAlgorithm the name of the digest algorithm
     * @param provider the provider, which must be a JsafeJCE instance
     * @return the digest bytes
     */
    public static byte[] hash(byte[] toDigest, String hashAlgorithm, Provider provider) {
        // Any provider other than JsafeJCE fails this cast with ClassCastException. A fresh
        // MessageDigest is made per call, so no state is shared between calls.
        Digest digest = new Digest((JsafeJCE) provider, hashAlgorithm);
        digest.update(toDigest);
        return digest.digest();
    }
}
