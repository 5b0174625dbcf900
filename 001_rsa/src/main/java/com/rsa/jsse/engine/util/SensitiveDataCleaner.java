/*
 * Wipes secret material: each static clear overload hands its argument to the matching wipe on the
 * shared instance. Flushable objects are flushed; byte arrays, keys, key pairs, ciphers and MACs
 * go to SensitiveData.clear; any other object has its clearSensitiveData method called by
 * reflection. The overload is chosen by the argument's static type, so a byte array passed as
 * Object takes the reflective path.
 */
package com.rsa.jsse.engine.util;

import com.rsa.jsafe.provider.SensitiveData;
import com.rsa.sslj.handshake.Flushable;

import java.lang.reflect.Method;
import java.security.Key;
import java.security.KeyPair;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Class to wipe / clear sensitive data.
 */
public class SensitiveDataCleaner {
    /**
     * Protected and not final, so a subclass can replace the instance that every static clear call
     * uses.
     */
    protected static SensitiveDataCleaner instance = new SensitiveDataCleaner();

    public static SensitiveDataCleaner getInstance() {
        return instance;
    }

    public static void clear(Object object) {
        getInstance().wipe(object);
    }

    public static void clear(Flushable flushable) {
        getInstance().wipe(flushable);
    }

    public static void clear(byte[] buffer) {
        getInstance().wipe(buffer);
    }

    public static void clear(Key key) {
        getInstance().wipe(key);
    }

    public static void clear(KeyPair key) {
        getInstance().wipe(key);
    }

    public static void clear(Cipher c) {
        getInstance().wipe(c);
    }

    public static void clear(Mac m) {
        getInstance().wipe(m);
    }

    public void wipe(Object object) {
        if (object == null) {
            return;
        }
        try {
            // getDeclaredMethod searches only the object's own class, not its superclasses. A
            // missing method or a failed call is swallowed and logged only in verbose mode.
            Method m = object.getClass().getDeclaredMethod("clearSensitiveData");
            m.invoke(object);
        } catch (Exception e) {
            if (Debug.isVerbose()) {
                Debug.println("Unable to clear sensitive data on object. " + e.toString());
            }
        }
    }

    public void wipe(Flushable flushable) {
        if (flushable != null) {
            flushable.flush();
        }
    }

    public void wipe(byte[] buffer) {
        SensitiveData.clear(buffer);
    }

    public void wipe(Key key) {
        if (key instanceof Flushable) {
            wipe((Flushable) key);
        } else {
            SensitiveData.clear(key);
        }
    }

    public void wipe(KeyPair key) {
        SensitiveData.clear(key);
    }

    public void wipe(Cipher c) {
        SensitiveData.clear(c);
    }

    public void wipe(Mac m) {
        SensitiveData.clear(m);
    }
}
