/*
 * Holds the Diffie-Hellman ClientKeyExchange public value for both peers. On the client, the
 * generating constructor makes a key pair on the server's p and g and stores its public value for
 * sending, and computeSharedSecret then agrees with the server's key. On the server, a parse
 * instance holds the received dh_Yc, and computeSecret passes it to the server's own
 * DhKeyAgreement.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPublicKey;

/**
 * Implements the Diffie-Hellman ClientKeyExchange (RFC 5246 section 7.4.7.2): dh_Yc&lt;1..2^16-1&gt;,
 * or an empty body when the client's value is implicit.
 */
public class DhClientKeyExchange extends PublicValueClientKeyExchange {

    private final JsafeJCE jsafe;

    // the client's key pair on the server's group, when this side built the message
    private DhKeyAgreement keyAgreement;

    /**
     * Creates an instance to parse a received message.
     */
    public DhClientKeyExchange(JsafeJCE jsafe) {
        super("DH", true);
        this.jsafe = jsafe;
    }

    /**
     * Generates the client key pair on the server's group (p, g).
     */
    public DhClientKeyExchange(BigInteger p, BigInteger g, byte[] serverPublicValue, SecureRandom random,
            byte[] seed, JsafeJCE jsafe) {
        super("DH", true);
        this.jsafe = jsafe;
        // The agreement must exist before a key pair is generated on it and before its public
        // bytes are read.
        keyAgreement = new DhKeyAgreement(p, g, serverPublicValue, jsafe);
        try {
            keyAgreement.generateKeyPairForParams(g, p, random, seed);
        } catch (GeneralSecurityException e) {
            // Failure is rethrown unchecked, so the constructor declares no checked exception.
            throw new EngineRuntimeException("Unable to generate the DH key pair", e);
        }
        // Set only after generation succeeds; this becomes the dh_Yc that is sent.
        setPublicValue(keyAgreement.getPublicKeyBytes());
    }

    /**
     * Client side: the shared secret with the server's ephemeral public key.
     */
    public byte[] computeSharedSecret(DHPublicKey serverKey) {
        // Needs the key pair made by the generating constructor; on a parse instance keyAgreement
        // is null.
        return DhKeyAgreement.agree(keyAgreement.getPrivateKey(), serverKey, jsafe);
    }

    /**
     * Server side: the shared secret of the server's key pair with the received dh_Yc.
     */
    public byte[] computeSecret(DhKeyAgreement serverSide) {
        // publicValue is the dh_Yc read from the message; the server's own private key does the
        // agreement.
        return serverSide.computeSharedSecret(publicValue);
    }
}
