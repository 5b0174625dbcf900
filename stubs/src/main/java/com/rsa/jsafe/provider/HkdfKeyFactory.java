// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/** HKDFwith&lt;hash&gt; (RFC 5869 expand) on the JDK's HMAC. Input: HKDFSpec. */
final class HkdfKeyFactory extends SecretKeyFactorySpi {
    private final String macName;

    HkdfKeyFactory(String hash) {
        this.macName = "Hmac" + hash;
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof HKDFSpec)) {
            throw new InvalidKeySpecException("HKDFSpec expected");
        }
        HKDFSpec spec = (HKDFSpec) keySpec;
        byte[] prk = spec.getKeyMaterial();
        byte[] okm = new byte[spec.getOutputBits() / 8];
        try {
            Mac mac = Mac.getInstance(macName, Security.getProvider("SunJCE"));
            mac.init(new SecretKeySpec(prk, macName));
            byte[] t = new byte[0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 1; out.size() < okm.length; i++) {
                mac.update(t);
                mac.update(spec.getInfo());
                mac.update((byte) i);
                t = mac.doFinal();
                out.write(t, 0, t.length);
            }
            byte[] all = out.toByteArray();
            System.arraycopy(all, 0, okm, 0, okm.length);
            Arrays.fill(all, (byte) 0);
            return new SecretKeySpec(okm, "HKDF");
        } catch (GeneralSecurityException e) {
            throw new InvalidKeySpecException(e);
        } finally {
            Arrays.fill(prk, (byte) 0);
            Arrays.fill(okm, (byte) 0);
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("Not supported");
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        throw new InvalidKeyException("Not supported");
    }
}
