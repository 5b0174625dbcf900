package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.ECKeyUtils;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;

/**
 * Implements the ECDH ClientKeyExchange (RFC 4492 section 5.7): ecdh_Yc, an uncompressed point
 * &lt;1..255&gt;, or an empty body when the client's value is implicit.
 */
public class EcdhClientKeyExchange extends ClientKeyExchange {

    private final JsafeJCE jsafe;

    // the client's ephemeral key pair, when this side built the message
    private KeyPair keyPair;

    // ecdh_Yc
    private byte[] point;

    /**
     * Creates an instance to parse a received message.
     */
    public EcdhClientKeyExchange(JsafeJCE jsafe) {
        this.jsafe = jsafe;
    }

    /**
     * Generates the client's ephemeral key pair on the server's curve.
     */
    public EcdhClientKeyExchange(NamedCurve curve, SecureRandom random, byte[] seed, JsafeJCE jsafe) {
        this.jsafe = jsafe;
        keyPair = ECKeyUtils.generateKeyPair(curve, random, seed, jsafe);
        point = ECKeyUtils.encodePublicKey((ECPublicKey) keyPair.getPublic());
        setBodyLength(1 + point.length);
    }

    /**
     * Client side: the shared secret with the server's ephemeral public key.
     */
    public byte[] deriveSecret(PublicKey serverEphemeral) {
        return ECKeyUtils.computeSharedSecret(serverEphemeral, keyPair.getPrivate(), jsafe);
    }

    /**
     * Server side: the shared secret of the server's ephemeral private key with the received point.
     */
    public byte[] deriveSecretFromPeerPoint(PrivateKey serverEphemeral, NamedCurve curve) {
        return ECKeyUtils.computeSharedSecret(ECKeyUtils.decodePublicKey(point, curve, jsafe),
                serverEphemeral, jsafe);
    }

    @Override
    public void putOutput(ByteBuffer bb) {
        readHeader(bb);
        if (getInputLength() == 0) {
            publicValueEncoding = 0;
        } else {
            point = TlsCodec.readVector8(bb);
        }
        logMessage(true);
    }

    @Override
    public void putInput(ByteBuffer bb) {
        writeHeader(bb);
        TlsCodec.writeVector8(bb, point);
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            Debug.println((inbound ? "***READ " : "***WRITE ") + "ClientKeyExchange ECDH");
            Debug.println("ECDH Yc", point, true);
        }
    }
}
