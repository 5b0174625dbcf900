// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import java.security.Key;
import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/** Clears secrets. Ciphers and Macs stay usable: the record code re-initialises the same object. */
public final class SensitiveData {
    private SensitiveData() {
    }

    public static void clear(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /** Best effort: keys that can't be destroyed (such as SecretKeySpec) are left as they are. */
    public static void clear(Key key) {
        if (key instanceof Destroyable && !((Destroyable) key).isDestroyed()) {
            try {
                ((Destroyable) key).destroy();
            } catch (DestroyFailedException e) {
                // not destroyable
            }
        }
    }

    public static void clear(KeyPair keyPair) {
        if (keyPair != null) {
            clear(keyPair.getPrivate());
        }
    }

    public static void clear(Cipher cipher) {
        // The JDK ciphers keep no state worth clearing between records; init replaces it.
    }

    public static void clear(Mac mac) {
        if (mac != null) {
            mac.reset();
        }
    }
}
