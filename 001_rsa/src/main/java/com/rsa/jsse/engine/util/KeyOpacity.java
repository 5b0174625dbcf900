/*
 * Tells whether an RSA or DSA private key withholds its secret component: the key counts as opaque
 * when that getter throws any exception, and as readable when it returns. A key of the wrong type
 * throws EngineRuntimeException instead of getting an answer.
 */
package com.rsa.jsse.engine.util;

import com.rsa.sslj.handshake.EngineRuntimeException;

import java.security.PrivateKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;

public final class KeyOpacity {

    private KeyOpacity() { }

    public static boolean isRsaKeyOpaque(PrivateKey key) {
        if (!(key instanceof RSAPrivateKey)) {
            throw new EngineRuntimeException("Unexpectedly, privatekey is not an RSA private key");
        }

        RSAPrivateKey rsaKey = (RSAPrivateKey) key;
        try {
            // The returned value is discarded; only whether the call throws matters.
            rsaKey.getPrivateExponent();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isDsaKeyOpaque(PrivateKey key) {
        if (!(key instanceof DSAPrivateKey)) {
            throw new EngineRuntimeException("Unexpectedly, privatekey is not a DSA private key");
        }

        DSAPrivateKey dsaKey = (DSAPrivateKey) key;

        try {
            dsaKey.getX();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

}
