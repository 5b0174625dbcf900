/*
 * Wraps a secret key so its bytes can be wiped on demand. The SecretKeySpec parent holds only a
 * one-byte placeholder, while the real bytes live in keyBytes. getEncoded, hashCode and equals all
 * read keyBytes, so after flush they all see whatever the clear left there. copyOf turns any
 * SecretKey into one of these.
 */
package com.rsa.jsse.engine.util;

import com.rsa.sslj.handshake.Flushable;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class FlushableSecretKey extends SecretKeySpec implements Flushable {

    /* Dummy key: we intend to get the actual key bytes through getEncoded. We use
     * this dummy value so we do not retain the actual key bytes. */
    private static final byte[] placeholder = { 0 };

    private static final String ALGORITHM_TRIPLE_DES = "TripleDES"; // Alternative name of DESede.

    private final byte[] keyBytes; // We keep the original key bytes to flush them later.

    public FlushableSecretKey(byte[] key, String algorithm) {
        // SecretKeySpec rejects a null or empty key, so a non-empty placeholder is needed;
        // key.clone() throws NullPointerException for a null key, and the caller's array stays the
        // caller's to clear.
        super(placeholder, algorithm);
        this.keyBytes = key.clone();
    }

    @Override
    public byte[] getEncoded() {
        // Returns a copy each time, so callers cannot alter the stored key and must clear their
        // copy themselves.
        return keyBytes.clone();
    }

    @Override
    public void flush() {
        // Hands the internal array itself to SensitiveDataCleaner.clear, so later calls of
        // getEncoded, hashCode and equals read whatever bytes it leaves.
        SensitiveDataCleaner.clear(keyBytes);
    }

    /* hashCode and equals treat TripleDES and DESede as the same algorithm. */

    /**
     * Calculates a hash code value for the object.
     *
     * @return a hashcode value.
     */
    @Override
    public int hashCode() {

        int retval = 0;

        // Index 0 would be weighted by 0, so starting at 1 loses nothing.
        for (int i = 1; i < keyBytes.length; i++) {
            // Bytes are signed: for {5, 3, -2} the sum is 3*1 + (-2)*2 = -1 before the algorithm
            // hash is XORed in.
            retval += keyBytes[i] * i;
        }

        String algName = getAlgorithm();

        // TripleDES hashes as "desede", so keys that equals treats as the same hash alike
        // regardless of name or case.
        if (algName.equalsIgnoreCase(ALGORITHM_TRIPLE_DES)) {
            retval ^= "desede".hashCode();
        } else {
            retval ^= algName.toLowerCase(Locale.ENGLISH).hashCode();
        }

        return retval;
    }

    /**
     * Returns true iff the given object is also a SecretKey
     * and the two SecretKeys are equivalent.
     *
     * @param obj the object to be compared for key equality.
     * @return true iff the given object is also a SecretKey
     * and the two SecretKeys are equivalent.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        // type and algorithm check
        if (!(obj instanceof SecretKey)) {
            return false;
        } else {
            SecretKey that = (SecretKey)obj;

            String thatAlg = that.getAlgorithm();
            // Algorithms match case-insensitively, or when one side is TripleDES and the other
            // DESede.
            if (!(thatAlg.equalsIgnoreCase(getAlgorithm())) &&
                !((thatAlg.equalsIgnoreCase("DESede")) &&
                  (getAlgorithm().equalsIgnoreCase(ALGORITHM_TRIPLE_DES))) &&
                !((thatAlg.equalsIgnoreCase(ALGORITHM_TRIPLE_DES)) &&
                  (getAlgorithm().equalsIgnoreCase("DESede")))) {
                return false;
            }

            byte[] thatKey = that.getEncoded();

            // Arrays of different lengths give false.
            boolean ret = MessageDigest.isEqual(keyBytes, thatKey);

            // The other key's encoded bytes are wiped once compared.
            SensitiveDataCleaner.clear(thatKey);
            return ret;
        }
    }

    /**
     * The new key holds its own clone, so the fetched bytes can be wiped at once; the result is
     * flushable whatever the source key's type.
     */
    public static SecretKey copyOf(SecretKey key) {
        byte[] keyBytes = key.getEncoded();
        // The algorithm name is copied unchanged, so a TripleDES source stays TripleDES.
        FlushableSecretKey flushableKey = new FlushableSecretKey(keyBytes, key.getAlgorithm());
        SensitiveDataCleaner.clear(keyBytes);
        return flushableKey;
    }

}
