// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * CCM parameters: tag length in bytes, the number of bytes at the start of the input that are
 * associated data, and the nonce (the payload length is taken and not needed).
 */
public class CCMParameterSpec implements AlgorithmParameterSpec {
    private final int tagLength;
    private final int aadLength;
    private final byte[] nonce;

    public CCMParameterSpec(int tagLength, int aadLength, long dataLength, byte[] nonce) {
        this.tagLength = tagLength;
        this.aadLength = aadLength;
        this.nonce = nonce.clone();
    }

    public int getTagLength() {
        return tagLength;
    }

    public int getAuthenticatedDataLength() {
        return aadLength;
    }

    public byte[] getNonce() {
        return nonce.clone();
    }
}
