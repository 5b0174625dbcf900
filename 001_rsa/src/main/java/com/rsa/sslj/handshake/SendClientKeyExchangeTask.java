/*
 * Builds the client's key exchange message for the suite's exchange type, stores the resulting
 * premaster secret in the client state as its handshake secret, and sends the message. RSA
 * encrypts a premaster secret to the server key, DH and ECDH agree with the server's ephemeral
 * key, and PSK takes its key from the first PSK credential.
 */
package com.rsa.sslj.handshake;

import java.security.SecureRandom;
import com.rsa.sslj.handshake.KeyExchange.KeyExchangeType;

import javax.crypto.interfaces.DHPublicKey;

public class SendClientKeyExchangeTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.2 Client SendClientKeyExchangeTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {

        ClientHandshakeState state = (ClientHandshakeState)
                hc.getHandshakeListener();
        ClientKeyExchange cke;
        final SecureRandom random = sslContext.getSecureRandom();

        // Construct the key exchange message
        if (hc.getCipherSuite().getKeyExchange().getExchangeType() ==
                KeyExchangeType.RSA) {

            // State should have selected a premaster secret by now
            cke = new RsaClientKeyExchange(random, hc.getPremasterSecret(),
                    state.getPeerPublicKey(),
                    HandshakeUtil.getJceProvider(sslContext));
            // The handshake secret is the premaster secret that the message carries in encrypted
            // form.
            state.setHandshakeSecret(((RsaClientKeyExchange) cke).
                    getPremasterSecret());
        } else if (hc.getCipherSuite().getKeyExchange().
                getExchangeType() == KeyExchangeType.DIFFIE_HELLMAN) {

            // Create the key exchange
            cke = new DhClientKeyExchange(state.getKeyExchange().getPrime(),
                    state.getKeyExchange().getGenerator(),
                    state.getKeyExchange().getPublicKeyBytes(),
                    random, hc.getPremasterSecret(),
                    HandshakeUtil.getJceProvider(sslContext));
            // The peer key here is the server's DH key, set while processing ServerKeyExchange, so
            // the cast needs a DHPublicKey.
            state.setHandshakeSecret(((DhClientKeyExchange) cke).
                    computeSharedSecret(
                    (DHPublicKey) state.getPeerPublicKey()));
            // Drops the leading zero bytes of the shared secret; for example, 00 00 AB CD becomes
            // AB CD, and an all-zero secret keeps its last byte.
            HandshakeUtil.advanceHandshakeSecret(
                    state);
        } else if (hc.getCipherSuite().getKeyExchange().
                getExchangeType() == KeyExchangeType.ECDH) {

            cke = new EcdhClientKeyExchange(
                            state.getKeyCategory(),
                            random, hc.getPremasterSecret(),
                            HandshakeUtil.getJceProvider(sslContext));
            state.setHandshakeSecret(((EcdhClientKeyExchange) cke).
                    deriveSecret(state.getPeerPublicKey()));
        } else if (hc.getCipherSuite().getKeyExchange().
                getExchangeType() == KeyExchangeType.PSK) {

            // Always uses the key manager's entry at index 0.
            PskCredential cred =
                    sslContext.getPskKeyManager().getKey(0);

            cke = new PskClientKeyExchange(cred.getIdentity());
            state.setHandshakeSecret(((PskClientKeyExchange) cke).
                    computePremasterSecret(cred.getKey()));
        } else {
            // Any other exchange type fails before anything is sent.
            throw new AlertException(
                    "Unknown/unsupported key exchange algorithm",
                    AlertDescription.HANDSHAKE_FAILURE);
        }

        // The message is sent last, so an unsupported type or a failed computation leaves nothing
        // queued.
        HandshakeUtil.sendHandshake(cke, hc, recordLayer);
    }

}
