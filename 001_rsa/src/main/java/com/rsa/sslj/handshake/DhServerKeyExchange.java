/*
 * Builds or parses the DHE ServerKeyExchange. The sending constructor generates a key pair sized
 * for the suite, copies p, g and Ys out as unsigned byte arrays, and then signs. The parent class
 * frames the message through getParamsLength and writeParams. read fills the same three fields
 * from the wire and rebuilds a DhKeyAgreement from them, so getPublicKey and getDhParams work on
 * both sides. On a parse instance, getPrivateKey uses an agreement made from received values only.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Implements the DHE ServerKeyExchange (RFC 5246 section 7.4.3): ServerDHParams (dh_p, dh_g,
 * dh_Ys, each &lt;1..2^16-1&gt;), the SignatureAndHashAlgorithm and the signature&lt;0..2^16-1&gt;
 * over client_random + server_random + ServerDHParams.
 */
public class DhServerKeyExchange extends SignedServerKeyExchange {

    /**
     * Used only in the log line.
     */
    private final ProtocolVersion version;
    private DhKeyAgreement keyAgreement;
    private byte[] prime;
    private byte[] generator;
    private byte[] publicValue;

    /**
     * Creates an instance to parse a received message.
     */
    public DhServerKeyExchange(ProtocolVersion version, JsafeJCE jsafe) {
        this.version = version;
        this.provider = jsafe;
    }

    /**
     * Generates the server's ephemeral key pair, sized for the suite, and signs the parameters.
     */
    public DhServerKeyExchange(SecureRandom random, byte[] seed, byte[] clientRandom, CipherSuite suite,
            byte[] serverRandom, PrivateKey signingKey, SignatureScheme scheme, JsafeJCE jsafe,
            ProtocolVersion version, AlgorithmParameterSpec[] signParamSpecs) throws GeneralSecurityException {
        this.version = version;
        this.provider = jsafe;
        // Order matters: the key pair is needed for p, g and Ys, and these must be set before
        // sign, because the signature covers ServerDHParams.
        keyAgreement = new DhKeyAgreement(jsafe);
        keyAgreement.generateKeyPairBySize(random, seed, suite);
        prime = ByteUtil.stripSign(keyAgreement.getPrime());
        generator = ByteUtil.stripSign(keyAgreement.getGenerator());
        publicValue = keyAgreement.getPublicKeyBytes();
        sign(signingKey, scheme, random, clientRandom, serverRandom, signParamSpecs);
    }

    @Override
    int getParamsLength() {
        // Each vector has a 2-byte length. Example: a 256-byte p, a 1-byte g and a 256-byte Ys
        // give 2+256+2+1+2+256 = 519.
        return 2 + prime.length + 2 + generator.length + 2 + publicValue.length;
    }

    @Override
    void writeParams(ByteBuffer buffer) {
        // p, g, Ys, in the order the ServerDHParams structure fixes.
        TlsCodec.writeVector16(buffer, prime);
        TlsCodec.writeVector16(buffer, generator);
        TlsCodec.writeVector16(buffer, publicValue);
    }

    /**
     * Returns the DH parameters and key values of this exchange.
     */
    public DhKeyAgreement getDhParams() {
        // Null on a parse instance until read has run.
        return keyAgreement;
    }

    @Override
    public PublicKey getPublicKey() {
        return keyAgreement.getPublicKey();
    }

    @Override
    public PrivateKey getPrivateKey() {
        return keyAgreement.getPrivateKey();
    }

    @Override
    public void read(ByteBuffer bb) {
        // The header comes first, then the params, then the signature, in wire order.
        readHeader(bb);
        try {
            prime = TlsCodec.readVector16(bb);
            generator = TlsCodec.readVector16(bb);
            publicValue = TlsCodec.readVector16(bb);
            // A short buffer anywhere in the params or the signature becomes a decode_error alert.
            readSignature(bb);
        } catch (BufferUnderflowException e) {
            throw new AlertException("Malformed ServerKeyExchange", e, AlertDescription.DECODE_ERROR);
        }
        // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or above does not give a
        // negative p or g.
        keyAgreement = new DhKeyAgreement(new BigInteger(1, prime), new BigInteger(1, generator),
                publicValue, provider);
        logMessage(true);
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            Debug.println((inbound ? "***READ " : "***WRITE ") + "ServerKeyExchange DH (" + version + ")");
            Debug.println("DH p", prime, true);
            Debug.println("DH g", generator, true);
            Debug.println("DH Ys", publicValue, true);
            Debug.println("Signature", signatureBytes, true);
        }
    }
}
