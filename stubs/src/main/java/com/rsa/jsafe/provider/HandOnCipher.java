// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A cipher over a JDK (or Bouncy Castle) cipher. doFinal into the caller's buffer writes only the
 * real result (a 48-byte RSA premaster fits a 48-byte buffer). For AEAD (AES/GCM, AES/CCM):
 * <ul>
 * <li>the parameters are GCMParameterSpec or CCMParameterSpec, or for decryption an
 * IvParameterSpec holding the parameter block [tag length][associated data length, 8 bytes][nonce];
 * <li>the first "associated data length" bytes given to update() are the associated data;
 * <li>a GCMParameterSpec with a 4-byte IV is the TLS 1.2 salt: the cipher appends an 8-byte
 * explicit nonce (a counter, new for every init) and getParameters() gives the 21-byte block;
 * <li>the key bytes are used as an AES key whatever the key's algorithm name.
 * </ul>
 */
final class HandOnCipher extends CipherSpi {
    private static final int SALT_LENGTH = 4;
    private static final int EXPLICIT_NONCE_LENGTH = 8;
    private static final int BLOCK_HEADER_LENGTH = 9;

    private final Provider provider;
    private final Cipher inner;
    private final boolean aead;
    private long aadLeft;
    private byte[] parameterBlock;
    private long explicitNonce;

    HandOnCipher(Provider provider, Cipher inner, boolean aead) {
        this.provider = provider;
        this.inner = inner;
        this.aead = aead;
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("Mode is fixed: " + inner.getAlgorithm());
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("Padding is fixed: " + inner.getAlgorithm());
    }

    @Override
    protected int engineGetBlockSize() {
        return inner.getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return inner.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return parameterBlock != null ? parameterBlock.clone() : inner.getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (parameterBlock == null) {
            return inner.getParameters();
        }
        try {
            AlgorithmParameters params = new AlgorithmParameters(new BlockParameters(), provider, "GCM") { };
            params.init(new IvParameterSpec(parameterBlock));
            return params;
        } catch (InvalidParameterSpecException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected int engineGetKeySize(Key key) {
        return key.getEncoded().length * 8;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (aead) {
            throw new InvalidKeyException("AEAD ciphers need parameters");
        }
        inner.init(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!aead) {
            inner.init(opmode, key, params, random);
            return;
        }
        try {
            engineInit(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!aead) {
            inner.init(opmode, key, spec, random);
            return;
        }
        int tagLength;
        long aadLength;
        byte[] nonce;
        parameterBlock = null;
        if (spec instanceof GCMParameterSpec) {
            GCMParameterSpec gcm = (GCMParameterSpec) spec;
            tagLength = gcm.getTagLength();
            aadLength = gcm.getAuthenticatedDataLength();
            nonce = gcm.getInitializationVector();
            if (nonce.length == SALT_LENGTH) {
                nonce = Arrays.copyOf(nonce, SALT_LENGTH + EXPLICIT_NONCE_LENGTH);
                ByteBuffer.wrap(nonce, SALT_LENGTH, EXPLICIT_NONCE_LENGTH).putLong(explicitNonce++);
                parameterBlock = ByteBuffer.allocate(BLOCK_HEADER_LENGTH + nonce.length)
                    .put((byte) tagLength).putLong(aadLength).put(nonce).array();
            }
        } else if (spec instanceof CCMParameterSpec) {
            CCMParameterSpec ccm = (CCMParameterSpec) spec;
            tagLength = ccm.getTagLength();
            aadLength = ccm.getAuthenticatedDataLength();
            nonce = ccm.getNonce();
        } else if (spec instanceof IvParameterSpec && ((IvParameterSpec) spec).getIV().length > BLOCK_HEADER_LENGTH) {
            ByteBuffer block = ByteBuffer.wrap(((IvParameterSpec) spec).getIV());
            tagLength = block.get() & 0xFF;
            aadLength = block.getLong();
            nonce = new byte[block.remaining()];
            block.get(nonce);
        } else {
            throw new InvalidAlgorithmParameterException("Unsupported AEAD parameters: " + spec);
        }
        byte[] keyBytes = key.getEncoded();
        try {
            inner.init(opmode, new SecretKeySpec(keyBytes, "AES"),
                       new javax.crypto.spec.GCMParameterSpec(tagLength * 8, nonce), random);
        } finally {
            Arrays.fill(keyBytes, (byte) 0);
        }
        aadLeft = aadLength;
    }

    /** Feeds the leading associated data bytes to updateAAD and returns how many it took. */
    private int takeAad(byte[] input, int offset, int length) {
        int n = (int) Math.min(length, aadLeft);
        if (n > 0) {
            inner.updateAAD(input, offset, n);
            aadLeft -= n;
        }
        return n;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int offset, int length) {
        int aad = takeAad(input, offset, length);
        return length > aad ? inner.update(input, offset + aad, length - aad) : new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
        throws ShortBufferException {
        int aad = takeAad(input, offset, length);
        return length > aad ? inner.update(input, offset + aad, length - aad, output, outputOffset) : 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int offset, int length)
        throws IllegalBlockSizeException, BadPaddingException {
        int aad = input == null ? 0 : takeAad(input, offset, length);
        return length > aad ? inner.doFinal(input, offset + aad, length - aad) : inner.doFinal();
    }

    @Override
    protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        byte[] result = engineDoFinal(input, offset, length);
        try {
            if (result.length > output.length - outputOffset) {
                throw new ShortBufferException("Need " + result.length + " bytes for output");
            }
            System.arraycopy(result, 0, output, outputOffset, result.length);
            return result.length;
        } finally {
            Arrays.fill(result, (byte) 0);
        }
    }

    /** Holds the TLS 1.2 parameter block, handed out as an IvParameterSpec. */
    private static final class BlockParameters extends AlgorithmParametersSpi {
        private byte[] block;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
            if (!(spec instanceof IvParameterSpec)) {
                throw new InvalidParameterSpecException("IvParameterSpec expected");
            }
            block = ((IvParameterSpec) spec).getIV();
        }

        @Override
        protected void engineInit(byte[] params) {
            block = params.clone();
        }

        @Override
        protected void engineInit(byte[] params, String format) {
            engineInit(params);
        }

        @Override
        protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> type)
            throws InvalidParameterSpecException {
            if (!type.isAssignableFrom(IvParameterSpec.class)) {
                throw new InvalidParameterSpecException("Only IvParameterSpec");
            }
            return type.cast(new IvParameterSpec(block));
        }

        @Override
        protected byte[] engineGetEncoded() {
            return block.clone();
        }

        @Override
        protected byte[] engineGetEncoded(String format) {
            return engineGetEncoded();
        }

        @Override
        protected String engineToString() {
            return "AEAD parameter block";
        }
    }
}
