/*
 * Builds the per-direction record encryptor and decryptor for a negotiated cipher suite, and
 * classifies cipher algorithms by mode name. Both factory methods reject suites that are not AEAD,
 * get a Cipher from the given provider by the suite's cipher name, and pass it with the key and iv
 * to TlsRecordEncryptor or TlsRecordDecryptor. Every GeneralSecurityException, including that
 * rejection, reaches the caller wrapped in EngineRuntimeException.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class CipherHelper {

    /**
     * Prefix for the rejection messages; the cipher or algorithm name is appended, so the caller
     * sees which name failed.
     */
    static final String UNSUPPORTED_CIPHER_MSG = "Cipher algorithm not supported for TLS 1.3: ";

    /**
     * The name of the GCM cipher mode.
     */
    private static final String GCM_NAME = "GCM";

    /**
     * The name of the CCM cipher mode.
     */
    private static final String CCM_NAME = "CCM";

    /**
     * Disallow instantiation.
     */
    private CipherHelper() {
    }
    
    /**
     * The rejection is thrown inside the try block, so a suite that is not AEAD surfaces the same
     * way as an unknown algorithm from Cipher.getInstance: as an unchecked EngineRuntimeException.
     */
    public static RecordEncrypter createEncryptor(Provider provider, CipherSuite  cipherSuite, SecretKey key, byte[] iv) {
        try {
            if(!cipherSuite.isAead()) {
            	throw new GeneralSecurityException(UNSUPPORTED_CIPHER_MSG + cipherSuite.getCipherName());
            }

            RecordEncrypter encrypter = new TlsRecordEncryptor(
                    Cipher.getInstance(cipherSuite.getCipherName(), provider), key, iv);
            if (Debug.isVerbose()) {
                Debug.println("***Created and initialized encryption cipher");
                Debug.println("CipherAlg: " + cipherSuite.getCipherName());
            }
            return encrypter;
        } catch (GeneralSecurityException e) {
            throw new EngineRuntimeException(e);
        }
    }

    /**
     * Mirrors createEncryptor for the receiving direction, with the same AEAD check and exception
     * wrapping.
     */
    public static RecordDecrypter createDecryptor(Provider provider, CipherSuite  cipherSuite, SecretKey key, byte[] iv) {
        try {
        	if(!cipherSuite.isAead()) {
            	throw new GeneralSecurityException(UNSUPPORTED_CIPHER_MSG + cipherSuite.getCipherName());
            }

            RecordDecrypter decrypter = new TlsRecordDecryptor(
                    Cipher.getInstance(cipherSuite.getCipherName(), provider), key, iv);
            if (Debug.isVerbose()) {
                Debug.println("***Created and initialized decryption cipher");
                Debug.println("CipherAlg: " + cipherSuite.getCipherName());
            }
            return decrypter;
        } catch (GeneralSecurityException e) {
            throw new EngineRuntimeException(e);
        }
    }
    
    /**
     * Check that the cipher is a valid cipher to be used in TLS.
     * @param cipher The cipher to check.
     * @throws GeneralSecurityException If the cipher is not a valid TLS cipher (i.e. not a GCM or CCM cipher).
     */
    public static void validateCipher(Cipher cipher) throws GeneralSecurityException {
        // A name passes if either mode name appears anywhere in it, so a transformation such as
        // AES/GCM/NoPadding is accepted.
        if (!isGcm(cipher.getAlgorithm()) && !isCcm(cipher.getAlgorithm())) {
            throw new GeneralSecurityException(
                    UNSUPPORTED_CIPHER_MSG + cipher.getAlgorithm());
        }
    }

    /**
     * Checks if the specified cipher is a GCM cipher.
     * @param algorithmName The algorithm name to check.
     * @return True if the cipher is a GCM cipher, false otherwise.
     */
    public static boolean isGcm(String algorithmName) {
        // Case-insensitive substring match: aes/gcm/nopadding yields true, and a null name throws
        // NullPointerException.
        return algorithmName.toUpperCase().contains(GCM_NAME);
    }

    /**
     * Checks if the specified cipher is a CCM cipher.
     * @param algorithmName The algorithm name to check.
     * @return True if the cipher is a CCM cipher, false otherwise.
     */
    public static boolean isCcm(String algorithmName) {
        return algorithmName.toUpperCase().contains(CCM_NAME);
    }
}
