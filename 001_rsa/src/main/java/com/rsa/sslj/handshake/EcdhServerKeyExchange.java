/*
 * Builds or parses the ECDHE ServerKeyExchange for named curves only. The sending constructor
 * generates an ephemeral pair on the chosen curve, encodes its point and then signs. The parent
 * class frames the message through getParamsLength and writeParams. read takes the curve and the
 * point from the wire and rejects anything other than a known named curve. After read,
 * getPublicKey decodes the point and getPrivateKey gives null.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.ECKeyUtils;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Implements the ECDHE ServerKeyExchange (RFC 4492 section 5.4): ServerECDHParams (curve_type 3
 * named_curve, the 2-byte NamedCurve, the point &lt;1..255&gt;), the SignatureAndHashAlgorithm and the
 * signature&lt;0..2^16-1&gt; over client_random + server_random + ServerECDHParams.
 */
public class EcdhServerKeyExchange extends SignedServerKeyExchange {

    /**
     * ECCurveType value 3 means named_curve; explicit curve types are never accepted.
     */
    private static final int NAMED_CURVE = 3;

    private NamedCurve curve;
    private KeyPair keyPair;
    private byte[] point;

    /**
     * Creates an instance to parse a received message.
     */
    public EcdhServerKeyExchange(JsafeJCE jsafe) {
        this.provider = jsafe;
    }

    /**
     * Generates the server's ephemeral key pair on the curve and signs the parameters.
     */
    public EcdhServerKeyExchange(NamedCurve curve, SecureRandom random, byte[] seed, byte[] clientRandom,
            byte[] serverRandom, PrivateKey signingKey, SignatureScheme scheme, JsafeJCE jsafe,
            AlgorithmParameterSpec[] signParamSpecs) throws GeneralSecurityException {
        // The curve and the point must be set before sign, since the signature covers
        // ServerECDHParams.
        this.curve = curve;
        this.provider = jsafe;
        keyPair = ECKeyUtils.generateKeyPair(curve, random, seed, jsafe);
        point = ECKeyUtils.encodePublicKey((ECPublicKey) keyPair.getPublic());
        sign(signingKey, scheme, random, clientRandom, serverRandom, signParamSpecs);
    }

    @Override
    int getParamsLength() {
        // curve_type 1, curve id 2, point length 1, then the point. Example: a 65-byte
        // uncompressed P-256 point gives 69.
        return 1 + 2 + 1 + point.length;
    }

    @Override
    void writeParams(ByteBuffer buffer) {
        // curve_type, NamedCurve, then the point as an 8-bit length vector, in RFC 4492 order.
        buffer.put((byte) NAMED_CURVE);
        TlsCodec.writeUint16(buffer, curve.getCurveId());
        TlsCodec.writeVector8(buffer, point);
    }

    public NamedCurve getCurve() {
        return curve;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    @Override
    public PublicKey getPublicKey() {
        // After read, the key is decoded from the received point on the received curve on each
        // call.
        return keyPair != null ? keyPair.getPublic() : ECKeyUtils.decodePublicKey(point, curve, provider);
    }

    @Override
    public PrivateKey getPrivateKey() {
        // A parse instance never has the server's private key.
        return keyPair != null ? keyPair.getPrivate() : null;
    }

    @Override
    public void read(ByteBuffer bb) {
        readHeader(bb);
        try {
            // The curve_type is checked before the curve id is read, so other forms are rejected
            // with illegal_parameter.
            if (TlsCodec.readUint8(bb) != NAMED_CURVE) {
                throw new AlertException("Only named curves are supported", AlertDescription.ILLEGAL_PARAMETER);
            }
            // An id with no NamedCurve gives null, which is an illegal_parameter alert.
            curve = NamedCurve.byId(TlsCodec.readUint16(bb));
            if (curve == null) {
                throw new AlertException("Unsupported curve in ServerKeyExchange", AlertDescription.ILLEGAL_PARAMETER);
            }
            point = TlsCodec.readVector8(bb);
            // A short buffer anywhere up to the end of the signature becomes a decode_error alert.
            readSignature(bb);
        } catch (BufferUnderflowException e) {
            throw new AlertException("Malformed ServerKeyExchange", e, AlertDescription.DECODE_ERROR);
        }
        logMessage(true);
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            Debug.println((inbound ? "***READ " : "***WRITE ") + "ServerKeyExchange ECDH " + curve);
            Debug.println("ECDH point", point, true);
            Debug.println("Signature", signatureBytes, true);
        }
    }
}
