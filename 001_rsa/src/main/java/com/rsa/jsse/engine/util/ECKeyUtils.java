/*
 * Static helpers for elliptic-curve key exchange: they get key pairs for a named curve through
 * KeyPairCache, turn public keys into uncompressed point bytes and back, run ECDH to get a shared
 * secret, and turn keys of other classes into EC-interface keys by re-encoding them through an EC
 * KeyFactory. Checked security exceptions are wrapped in EngineRuntimeException, which the methods
 * throw without declaring it. The exceptions are the convertPublic and convertPrivate overloads
 * that take a KeyFactory, which pass InvalidKeySpecException on.
 */
package com.rsa.jsse.engine.util;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.sslj.handshake.KeyPairCache;
import com.rsa.sslj.handshake.NamedCurve;
import com.rsa.sslj.handshake.AlertDescription;
import com.rsa.sslj.handshake.AlertException;
import com.rsa.sslj.handshake.EngineRuntimeException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

public final class ECKeyUtils {

    private ECKeyUtils() { }

    /**
     * Delegates to KeyPairCache with the curve's toString() and "EC", plus the curve, random
     * source and seed; any GeneralSecurityException comes back as EngineRuntimeException.
     */
    public static KeyPair generateKeyPair(NamedCurve namedCurve, SecureRandom r, byte[] seed, JsafeJCE provider) {
        try {
            return KeyPairCache.getKeyPair(namedCurve.toString(), "EC", provider, namedCurve, r, seed);
        } catch (GeneralSecurityException e) {
            throw new EngineRuntimeException("Could not generate DH key pairs", e);
        }
    }

    /* Decodes an uncompressed point (0x04 || X || Y) into a public key. */
    public static PublicKey decodePublicKey(byte[] point, NamedCurve params, JsafeJCE provider) {
        try {
            KeyFactory factory = KeyFactory.getInstance("EC", provider);
            // Coordinate length in bytes is the field size rounded up to whole bytes: 256 bits
            // gives (256+7)>>3 = 32, and 521 bits gives 66.
            int fieldLength = (params.getCurve().getField().getFieldSize() + 7) >> 3;

            byte[] xArray = new byte[fieldLength];
            byte[] yArray = new byte[fieldLength];
            // The first byte is skipped, not inspected; X comes from offsets 1..fieldLength and Y
            // from the next fieldLength bytes, so point needs at least 1 + 2*fieldLength bytes or
            // arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(point, 1, xArray, 0, fieldLength);
            System.arraycopy(point, 1 + fieldLength, yArray, 0, fieldLength);
            // Signum 1 keeps both coordinates non-negative even when their top byte has the high
            // bit set.
            ECPoint pubPoint = new ECPoint(new BigInteger(1, xArray), new BigInteger(1, yArray));

            return factory.generatePublic(new ECPublicKeySpec(pubPoint, params));
        } catch (GeneralSecurityException e) {
            throw new EngineRuntimeException("Could not create EC public key.", e);
        }
    }

    public static byte[] encodePublicKey(ECPublicKey publicKey) {
        ECPoint point = publicKey.getW();
        int fieldLength = (publicKey.getParams().getCurve().getField().getFieldSize() + 7) >> 3;
        // toByteArray can add a zero sign byte, for example 33 bytes for a 32-byte coordinate
        // whose top bit is set; the ByteUtil call runs before the length check below, which throws
        // an ILLEGAL_PARAMETER alert if either coordinate is still longer than fieldLength.
        byte[] bx = ByteUtil.stripLeadingZeros(point.getAffineX().toByteArray());
        byte[] by = ByteUtil.stripLeadingZeros(point.getAffineY().toByteArray());
        if ((bx.length > fieldLength) || (by.length > fieldLength)) {
            throw new AlertException(AlertDescription.ILLEGAL_PARAMETER);
        }
        // Output is 1 + 2*fieldLength bytes, 65 for a 32-byte field; each coordinate is
        // right-aligned in its slot, so a 31-byte X starts at offset 2 and byte 1 stays zero as
        // padding.
        byte[] encoding = new byte[1 + (fieldLength << 1)];
        encoding[0] = 0x04; // uncompressed point
        System.arraycopy(bx, 0, encoding, 1 + fieldLength - bx.length, bx.length);
        System.arraycopy(by, 0, encoding, encoding.length - by.length, by.length);
        return encoding;
    }

    public static byte[] computeSharedSecret(PublicKey theirPublicKey, PrivateKey myPrivateKey, JsafeJCE provider) {
        try {
            // KeyAgreement needs this order: init with our private key, then one final doPhase
            // with the peer's key, then generateSecret.
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", provider);
            keyAgreement.init(myPrivateKey);
            keyAgreement.doPhase(theirPublicKey, true);
            return keyAgreement.generateSecret();
        } catch (GeneralSecurityException e) {
            throw new EngineRuntimeException("Error generating secret", e);
        }
    }

    /**
     * Keys that already implement ECPublicKey come back unchanged; others are re-parsed from their
     * X.509 encoding by the supplied factory, which decides what algorithm the encoding must
     * match.
     */
    public static PublicKey convertPublic(PublicKey key, KeyFactory factory) throws InvalidKeySpecException {
        if (key instanceof ECPublicKey) {
            return key;
        }
        byte[] encoded = key.getEncoded();
        return factory.generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Same pattern for private keys: ECPrivateKey instances are returned as they are, others are
     * re-parsed from their PKCS#8 encoding.
     */
    public static PrivateKey convertPrivate(PrivateKey key, KeyFactory factory) throws InvalidKeySpecException {
        if (key instanceof ECPrivateKey) {
            return key;
        }
        byte[] encoded = key.getEncoded();
        return factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /**
     * Same conversion as the KeyFactory overload, but it builds an EC KeyFactory from the provider
     * itself and wraps any failure, including a missing algorithm, in EngineRuntimeException.
     */
    public static PrivateKey convertPrivate(PrivateKey key, JsafeJCE provider) {
        if (key instanceof ECPrivateKey) {
            return key;
        } else {
            try {
                KeyFactory factory = KeyFactory.getInstance("EC", provider);
                byte[] encoded = key.getEncoded();
                return factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
            } catch (GeneralSecurityException e) {
                throw new EngineRuntimeException(e);
            }
        }
    }

    /**
     * Public-key counterpart of the provider-based convertPrivate, using the X.509 encoding.
     */
    public static PublicKey convertPublicKey(PublicKey key, JsafeJCE provider) {
        if (key instanceof ECPublicKey) {
            return key;
        } else {
            try {
                KeyFactory factory = KeyFactory.getInstance("EC", provider);
                byte[] encoded = key.getEncoded();
                return factory.generatePublic(new X509EncodedKeySpec(encoded));
            } catch (GeneralSecurityException e) {
                throw new EngineRuntimeException(e);
            }
        }
    }

}
