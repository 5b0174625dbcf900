// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

/**
 * Input of the HKDFwith&lt;hash&gt; secret key factories (RFC 5869). With expandOnly the key
 * material is the pseudorandom key and the salt is not used. A null key algorithm names the
 * output key "HKDF".
 */
public class HKDFSpec implements KeySpec {
    private final int outputBits;
    private final byte[] salt;
    private final byte[] keyMaterial;
    private final byte[] info;
    private final boolean expandOnly;
    private final String keyAlgorithm;

    public HKDFSpec(int outputBits, byte[] salt, byte[] keyMaterial, byte[] info, boolean expandOnly,
                    String keyAlgorithm) {
        this.outputBits = outputBits;
        this.salt = salt == null ? null : salt.clone();
        this.keyMaterial = keyMaterial.clone();
        this.info = info == null ? new byte[0] : info.clone();
        this.expandOnly = expandOnly;
        this.keyAlgorithm = keyAlgorithm == null ? "HKDF" : keyAlgorithm;
    }

    public int getOutputBits() {
        return outputBits;
    }

    public byte[] getSalt() {
        return salt == null ? null : salt.clone();
    }

    public byte[] getKeyMaterial() {
        return keyMaterial.clone();
    }

    public byte[] getInfo() {
        return info.clone();
    }

    public boolean isExpandOnly() {
        return expandOnly;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }
}
