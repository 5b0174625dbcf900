/*
 * Holds the ECDH ClientKeyExchange point for both peers. On the client, the generating constructor
 * makes an ephemeral key pair on the server's curve and stores the encoded point for sending, and
 * deriveSecret agrees with the server's ephemeral key. On the server, a parse instance holds the
 * received point, and deriveSecretFromPeerPoint decodes it on the negotiated curve before the
 * agreement.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ECKeyUtils;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;

/**
 * Implements the ECDH ClientKeyExchange (RFC 4492 section 5.7): ecdh_Yc, an uncompressed point
 * &lt;1..255&gt;, or an empty body when the client's value is implicit.
 */
public class EcdhClientKeyExchange extends PublicValueClientKeyExchange {

    private final JsafeJCE jsafe;

    // the client's ephemeral key pair, when this side built the message
    private KeyPair keyPair;

    /**
     * Creates an instance to parse a received message.
     */
    public EcdhClientKeyExchange(JsafeJCE jsafe) {
        super("ECDH", false);
        this.jsafe = jsafe;
    }

    /**
     * Generates the client's ephemeral key pair on the server's curve.
     */
    public EcdhClientKeyExchange(NamedCurve curve, SecureRandom random, byte[] seed, JsafeJCE jsafe) {
        super("ECDH", false);
        this.jsafe = jsafe;
        // The curve comes from the server, so both points lie on the same curve.
        keyPair = ECKeyUtils.generateKeyPair(curve, random, seed, jsafe);
        // The cast holds because the pair was generated on a named curve; the encoded point
        // becomes ecdh_Yc.
        setPublicValue(ECKeyUtils.encodePublicKey((ECPublicKey) keyPair.getPublic()));
    }

    /**
     * Client side: the shared secret with the server's ephemeral public key.
     */
    public byte[] deriveSecret(PublicKey serverEphemeral) {
        // Needs the key pair from the generating constructor; on a parse instance keyPair is null.
        return ECKeyUtils.computeSharedSecret(serverEphemeral, keyPair.getPrivate(), jsafe);
    }

    /**
     * Server side: the shared secret of the server's ephemeral private key with the received point.
     */
    public byte[] deriveSecretFromPeerPoint(PrivateKey serverEphemeral, NamedCurve curve) {
        // The received bytes have no curve id, so the caller must pass the curve it announced in
        // its ServerKeyExchange.
        return ECKeyUtils.computeSharedSecret(ECKeyUtils.decodePublicKey(publicValue, curve, jsafe),
                serverEphemeral, jsafe);
    }
}
