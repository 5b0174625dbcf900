/*
 * Static helpers for key exchange over a named group, each choosing a path by whether the group is
 * elliptic-curve. EC groups go through ECKeyUtils after being mapped to a NamedCurve, and other
 * groups go through DhKeyAgreement. Together they cover generating a local pair, encoding its
 * public key, decoding the peer's key bytes and deriving the shared secret from the peer key and
 * the local private key. Failures surface as EngineRuntimeException, or as an AlertException when
 * decoding.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.Assurance;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.ECKeyUtils;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public final class KeyExchangeUtil
{
    private KeyExchangeUtil() {
    }
    
    /**
     * Any failure is wrapped in an EngineRuntimeException, including a ClassCastException when a
     * non-EC group comes with keys that are not DH keys.
     */
    public static byte[] computeSharedSecret(final NamedGroup exchangeGroup, final PublicKey publicKey, final PrivateKey privateKey, final JsafeJCE jsafe) {
        try {
            if (exchangeGroup.isEllipticCurve()) {
                return ECKeyUtils.computeSharedSecret(publicKey, privateKey, jsafe);
            }
            return DhKeyAgreement.agree((DHPrivateKey)privateKey, (DHPublicKey)publicKey, jsafe);
        }
        catch (Exception e) {
            throw new EngineRuntimeException("Failed to calculate key exchange shared secret", e);
        }
    }
    
    /**
     * The seed is handed through to the generator, and randomness and the JCE provider come from
     * the context and its configuration.
     */
    public static KeyPair generateKeyPair(final NamedGroup group, final byte[] seed, final SSLContextImpl context) {
        final SecureRandom random = context.getSecureRandom();
        final JsafeJCE jsafe = context.getConfig().jceProvider;
        if (group.isEllipticCurve()) {
            // An EC group with no matching curve fails in getEcGroup, and that exception is not
            // wrapped here.
            return ECKeyUtils.generateKeyPair(getEcGroup(group), random, seed, jsafe);
        }
        return DhKeyAgreement.generateKeyPair(group, random, seed, jsafe);
    }
    
    public static PublicKey decodePublicKey(final byte[] key, final NamedGroup group, final JsafeJCE jsafe) {
        try {
            PublicKey publicKey;
            if (group.isEllipticCurve()) {
                publicKey = ECKeyUtils.decodePublicKey(key, getEcGroup(group), jsafe);
            }
            else {
                publicKey = DhKeyAgreement.createPublicKeyForGroup(key, group, jsafe);
            }
            // A key that decodes but fails Assurance's check is thrown here and then turned into
            // an alert by the catch below.
            if (!Assurance.isValidPublicKey(publicKey)) {
                throw new EngineRuntimeException("Invalid public key.");
            }
            return publicKey;
        }
        catch (Exception e) {
            // Every decode or validation failure becomes an illegal_parameter AlertException.
            throw new AlertException("Failed to decode the public key", e, AlertDescription.ILLEGAL_PARAMETER);
        }
    }
    
    public static byte[] encodePublicKey(final PublicKey publicKey, final NamedGroup group) {
        if (group.isEllipticCurve()) {
            return ECKeyUtils.encodePublicKey((ECPublicKey)publicKey);
        }
        // A finite-field key share is left-padded with zeros to the size of p (RFC 8446, 4.2.8.1).
        final DHPublicKey dhKey = (DHPublicKey)publicKey;
        final byte[] y = DhKeyAgreement.encodePublicKey(dhKey);
        // For a 2048-bit p, size is (2048 + 7) / 8 = 256, so a 255-byte y gets one leading zero
        // byte. A y of 256 bytes or more is returned unchanged.
        final int size = (dhKey.getParams().getP().bitLength() + 7) / 8;
        return y.length < size ? ByteUtil.concat(new byte[size - y.length], y) : y;
    }
    
    /**
     * Maps the group's id to a NamedCurve and throws if no curve matches.
     */
    private static NamedCurve getEcGroup(final NamedGroup group) {
        final NamedCurve namedCurve = NamedCurve.byId(group.getGroupId());
        if (namedCurve == null) {
            throw new EngineRuntimeException("Unsupported EC group.");
        }
        return namedCurve;
    }
}
