/*
 * Hands out ephemeral key pairs and reuses each one for a limited number of calls per cache key;
 * the limit comes from SecurityProperties.getEphemeralKeyUsageLimit(). getKeyPair finds or
 * installs a KeyPairEntry for the key, then loops calling takeKeyPair on it. While the entry's
 * usage count is within the limit, takeKeyPair returns a fresh copy built by copyKeyPair. Once the
 * limit is passed it returns null, and generate creates the entry's successor exactly once under
 * the entry's lock. cache.replace then swaps the successor in atomically, so concurrent callers
 * end up sharing one new pair instead of each generating their own.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class KeyPairCache {

    /**
     * Maps each caller-supplied cache key to its current entry. Nothing shown ever removes a key,
     * so the map grows only by new keys, and entries for an existing key are only replaced.
     */
    private static final ConcurrentMap<Object, KeyPairEntry> cache =
            new ConcurrentHashMap<Object, KeyPairEntry>();

    private KeyPairCache() {}

    public static KeyPair getKeyPair(
            Object cacheKey, String algorithm, JsafeJCE provider,
            AlgorithmParameterSpec params, SecureRandom rand)
                    throws InvalidAlgorithmParameterException,
                            NoSuchAlgorithmException {

        return getKeyPair(cacheKey, algorithm, provider, params, rand, null);
    }

    public static KeyPair getKeyPair(
            Object cacheKey, String algorithm, JsafeJCE provider,
            AlgorithmParameterSpec params, SecureRandom rand, byte[] nonce)
                    throws InvalidAlgorithmParameterException,
                            NoSuchAlgorithmException {

        // A limit of 1 means no pair could serve two calls, so the cache is bypassed and a new
        // pair is generated on every call. The limit is read on each call, so a change to the
        // property takes effect from the next call.
        if (SecurityProperties.getEphemeralKeyUsageLimit() == 1) {
            if (Debug.isVerbose()) {
                Debug.println("Generating a new " + algorithm + " key pair");
            }

            return generateKeyPair(algorithm, provider, params, rand, nonce);
        }

        if (Debug.isVerbose()) {
            Debug.println("Key pair cache: getting key pair for '"
                    + cacheKey.toString() + "'");
        }

        // Keys are compared with equals/hashCode, so cacheKey must not be null: both the toString
        // call above and ConcurrentHashMap reject it.
        KeyPairEntry entry = cache.get(cacheKey);

        if (entry == null) {
            KeyPairEntry newEntry = new KeyPairEntry();
            // If two threads miss at once, only the first putIfAbsent is installed and the other
            // thread adopts the winner's entry. A fresh entry has no key pair, so its first
            // takeKeyPair returns null and the loop below generates one.
            entry = cache.putIfAbsent(cacheKey, newEntry);

            if (entry == null) {
                entry = newEntry;
            }
        }

        KeyPair keyPair;

        // Worked trace with a limit of 3: calls on one entry reach counts 1, 2 and 3 and each gets
        // a copy. The fourth call reaches 4, which is above the limit, so it gets null. The entry
        // then produces its successor, the successor is swapped in, and the retry on the successor
        // takes count 1.
        while ((keyPair = entry.takeKeyPair(provider)) == null) {
            // Generates a key pair, if not yet generated, and replaces the
            // key pair entry in the map
            KeyPairEntry newEntry =
                    entry.generate(algorithm, provider, params, rand, nonce);

            // replace succeeds only if the map still holds this exact entry. If another thread has
            // already swapped in a successor, this thread re-reads the map and retries with
            // whatever entry is current.
            if (cache.replace(cacheKey, entry, newEntry)) {
                entry = newEntry;
            } else {
                entry = cache.get(cacheKey);
            }
        }

        return keyPair;
    }

    static KeyPair generateKeyPair(
            String algorithm, JsafeJCE provider,
            AlgorithmParameterSpec params, SecureRandom rand, byte[] nonce)
                    throws InvalidAlgorithmParameterException,
                            NoSuchAlgorithmException {

        // The nonce is mixed into rand before the generator is initialized. This step is skipped
        // when either rand or the nonce is null.
        if (rand != null && nonce != null) {
            rand.setSeed(nonce);
        }

        KeyPairGenerator keyPairGen =
                KeyPairGenerator.getInstance(algorithm, provider);

        keyPairGen.initialize(params, rand);

        return keyPairGen.genKeyPair();
    }

    // Creates a duplicate of the specified key pair and clears the
    // intermediate encoding of the private key from memory
    static KeyPair copyKeyPair(KeyPair keyPair, JsafeJCE provider) {
        PublicKey publicKey;
        PrivateKey privateKey;

        try {
            KeyFactory keyFactory = KeyFactory.getInstance(
                    keyPair.getPrivate().getAlgorithm(), provider);

            publicKey = keyFactory.generatePublic(
                    new X509EncodedKeySpec(
                            keyPair.getPublic().getEncoded()));

            byte[] pkcs8Encoding = keyPair.getPrivate().getEncoded();

            privateKey = keyFactory.generatePrivate(
                    new PKCS8EncodedKeySpec(pkcs8Encoding));

            // Clears the PKCS#8 encoding of the private key
            SensitiveDataCleaner.clear(pkcs8Encoding);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new EngineRuntimeException(e);
        }

        return new KeyPair(publicKey, privateKey);
    }

    private static class KeyPairEntry {
        /**
         * The key pair in the current entry. In order to support key reuse,
         * access to this field is synchronized.
         */
        private final KeyPair keyPair;

        /**
         * Stores how many times this entry's key pair has been used.
         */
        private final AtomicInteger usageCount = new AtomicInteger(0);

        /**
         * Key pair entry that is generated when this entry's key pair can
         * no longer be used. Keeping the key pair entry in the instance
         * allows a single thread to generate a new key pair entry.
         */
        private KeyPairEntry successor;

        KeyPairEntry() {
            this(null);
        }

        private KeyPairEntry(KeyPair keyPair) {
            this.keyPair = keyPair;
        }

        /**
         * Holding the entry's lock keeps the count check and the copy in step with the clearing
         * step below, so a pair cannot be cleared while another thread is copying it.
         */
        synchronized KeyPair takeKeyPair(JsafeJCE provider) {
            if (keyPair != null) {
                // The count is incremented even when the limit is already exceeded, so every call
                // after exhaustion also lands in the clearing branch and returns null.
                int count = usageCount.incrementAndGet();

                if (count <= SecurityProperties.getEphemeralKeyUsageLimit()) {
                    if (Debug.isVerbose()) {
                        Debug.println("Key pair cache: usage count = "
                                + usageCount.get());
                    }

                    return copyKeyPair(keyPair, provider);
                }
            }

            // A non-null key pair at this point means the usage count has passed the limit; the
            // stored pair is handed to SensitiveDataCleaner before null signals the caller to move
            // to a successor.
            if (keyPair != null) {
                if (Debug.isVerbose()) {
                    Debug.println("Key pair cache: clearing "
                            + "sensitive key pair data");
                }

                SensitiveDataCleaner.clear(keyPair);
            }

            return null;
        }

        /**
         * Under the lock, the first caller generates the successor and every later caller gets
         * that same instance back. This is why racing threads converge on a single new key pair.
         */
        synchronized KeyPairEntry generate(
                String algorithm, JsafeJCE provider,
                AlgorithmParameterSpec params, SecureRandom rand, byte[] nonce)
                        throws InvalidAlgorithmParameterException,
                                NoSuchAlgorithmException {

            if (successor == null) {
                if (Debug.isVerbose()) {
                    Debug.println("Key pair cache: generating a new "
                            + algorithm + " key pair");
                }

                successor = new KeyPairEntry(
                        generateKeyPair(algorithm, provider, params, rand,
                                nonce));
            }

            return successor;
        }
    }
}
