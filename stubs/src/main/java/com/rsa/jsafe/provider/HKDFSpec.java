// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

/**
 * Input of the HKDFwith&lt;hash&gt; secret key factories (RFC 5869). 001_rsa asks for the expand
 * step only, so the key material is the pseudorandom key; the salt, expandOnly and key algorithm
 * are taken and not used, and the output key is named "HKDF".
 */
public class HKDFSpec implements KeySpec {
    private final int outputBits;
    private final byte[] keyMaterial;
    private final byte[] info;

    public HKDFSpec(int outputBits, byte[] salt, byte[] keyMaterial, byte[] info, boolean expandOnly,
                    String keyAlgorithm) {
        this.outputBits = outputBits;
        this.keyMaterial = keyMaterial.clone();
        this.info = info.clone();
    }

    public int getOutputBits() {
        return outputBits;
    }

    public byte[] getKeyMaterial() {
        return keyMaterial.clone();
    }

    public byte[] getInfo() {
        return info.clone();
    }
}
