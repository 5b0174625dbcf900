/*
 * Builds the GCMParameterSpec for one record from the nonce, with a fixed 16-byte tag and
 * SEQUENCE_LENGTH - 3, which is 5, as the second argument.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.GCMParameterSpec;

/**
 * Algorithm parameters for TLS when using GCM ciphers in TLS 1.3.
 *
 */
public class TlsGcmParameterSpec extends GCMParameterSpec {
	
	/**
     * The tag length is 16 bytes.
	 */
	static final int TAG_LENGTH = 16;

	/**
	 * Create a parameter spec for GCM.
	 * @param nonce The nonce to use.
	 */
	public TlsGcmParameterSpec(byte[] nonce) {
		super(TAG_LENGTH, SequenceCounter.SEQUENCE_LENGTH - 3, nonce);
	}

}
