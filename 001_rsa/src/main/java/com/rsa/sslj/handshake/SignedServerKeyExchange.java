/*
 * Sends and reads a ServerKeyExchange that carries ephemeral parameters encoded by a subclass, a
 * two-byte signature scheme code and a signature with a 16-bit length prefix. Subclasses supply
 * the parameter length and encoding, and sign, updateSignedData and write all reuse them. sign
 * hashes client random, server random and the encoded parameters, then sets the body length. write
 * emits header, parameters, scheme and signature in the order that readSignature expects after the
 * parameters. On the sending side sign must run before write, because write reads
 * signatureAlgorithm and signatureBytes.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A ServerKeyExchange of the server's ephemeral parameters, the SignatureAndHashAlgorithm and the
 * signature&lt;0..2^16-1&gt; over client_random + server_random + parameters.
 */
abstract class SignedServerKeyExchange extends ServerKeyExchange {

    abstract int getParamsLength();

    abstract void writeParams(ByteBuffer buffer);

    /**
     * Signs the parameters with the server's key and sets the body length.
     */
    void sign(PrivateKey signingKey, SignatureScheme scheme, SecureRandom random, byte[] clientRandom,
            byte[] serverRandom, AlgorithmParameterSpec[] signParamSpecs) throws GeneralSecurityException {
        keyAlgorithm = signingKey.getAlgorithm();
        signatureAlgorithm = scheme;
        initSigning(signingKey, signParamSpecs);
        signature.initSign(signingKey, random);
        updateSignedData(clientRandom, serverRandom);
        signatureBytes = signature.sign();

        // Body length is the parameters, plus 2 bytes for the scheme code, plus the 2-byte length
        // prefix, plus the signature. For example, 100 bytes of parameters and a 256-byte
        // signature give 360.
        setBodyLength(getParamsLength() + 2 + 2 + signatureBytes.length);
    }

    /**
     * Reads the SignatureAndHashAlgorithm and the signature that follow the parameters.
     */
    void readSignature(ByteBuffer bb) {
        // Java evaluates arguments left to right, so the first byte read is the major code and the
        // second the minor, matching the order write puts them.
        signatureAlgorithm = SignatureScheme.fromCode(bb.get(), bb.get());
        signatureBytes = TlsCodec.readVector16(bb);
    }

    @Override
    protected void updateSignedData(byte[] clientRandom, byte[] serverRandom) throws GeneralSecurityException {
        // The parameters are encoded into their own buffer of exactly getParamsLength bytes, and
        // the whole backing array is signed. If writeParams writes fewer bytes, the trailing zero
        // bytes are signed too.
        ByteBuffer params = ByteBuffer.allocate(getParamsLength());
        writeParams(params);
        signature.update(clientRandom);
        signature.update(serverRandom);
        signature.update(params.array());
    }

    @Override
    public void write(ByteBuffer bb) {
        writeHeader(bb);
        writeParams(bb);
        bb.put(signatureAlgorithm.getMajor());
        bb.put(signatureAlgorithm.getMinor());
        TlsCodec.writeVector16(bb, signatureBytes);
    }
}
