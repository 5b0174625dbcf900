/*
 * Builds the CCMParameterSpec for one record from a fixed 16-byte tag, the data length t and the
 * record nonce; the second argument is SEQUENCE_LENGTH - 3, which is 5.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.CCMParameterSpec;

/**
 * Algorithm parameters for TLS when using CCM ciphers in TLS 1.3.
 */
public class TlsCcmParameterSpec extends CCMParameterSpec {

    /**
     * The tag length is 16 bytes.
     */
    static final int TAG_LENGTH = 16;

    /**
     * Create a parameter spec for CCM.
     * @param t The length of the data to be processed.
     * @param nonce The nonce to use.
     */
    public TlsCcmParameterSpec(long t, byte[] nonce) {
        super(TAG_LENGTH, SequenceCounter.SEQUENCE_LENGTH - 3, t, nonce);
    }
}
