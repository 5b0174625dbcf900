/*
 * Second step of the TLS 1.3 key schedule. It combines the early secret with the key exchange
 * result into the handshake secret and records the transcript hash for the handshake traffic keys.
 * extractNext is shared with the master secret step, so both chain from the previous secret
 * through the same derived-label step.
 */
package com.rsa.sslj.handshake;

import java.security.GeneralSecurityException;

/**
 * Computes the handshake secret from the early secret and the (EC)DHE shared secret, and keeps
 * the transcript hash up to the ServerHello for the handshake traffic keys.
 */
public class Tls13CalculateHandshakeSecretTask extends HandshakeAdapter {

    /**
     * Label bytes for Derive-Secret; the same array serves every extractNext call.
     */
    private static final byte[] DERIVED_LABEL = "derived".getBytes();

    @Override
    public String getName() {
        return "TLS 1.3 CalculateHandshakeSecretTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
        HashAlgorithm hash = context.getCipherSuite().getHashAlgorithm();
        byte[] sharedSecret;
        // PSK-only key exchange has no key pair; zeros stand in for the shared secret.
        if (c.getKeyPair() != null) {
            // Uses the group chosen for the handshake, the peer's public key and this side's
            // private key, with the provider taken from the SSL context.
            sharedSecret = KeyExchangeUtil.computeSharedSecret(c.getSelectedGroup(), c.getPeerPublicKey(),
                    c.getKeyPair().getPrivate(), HandshakeUtil.getJceProvider(sslContext));
        } else {
            sharedSecret = new byte[hash.getDigestLength()];
        }
        try {
            c.setHandshakeSecret(extractNext(hash, c.getEarlySecret(), sharedSecret));
            // The hash is taken now, so the handshake traffic keys cover the transcript as it
            // stands at this point, before later messages are added.
            c.setServerHelloTranscriptHash(HandshakeUtil.computeTranscriptHash(context, sslContext));
        } catch (GeneralSecurityException e) {
            throw new AlertException("Error calculating the handshake secret", e, AlertDescription.INTERNAL_ERROR);
        }
    }

    /**
     * The next secret of the schedule: HKDF-Extract(Derive-Secret(secret, "derived", ""), ikm).
     */
    static byte[] extractNext(HashAlgorithm hash, byte[] secret, byte[] ikm) throws GeneralSecurityException {
        // Tls13KeySchedule.hmac takes the salt as its key and the input key material as its data,
        // which is HKDF-Extract. For the handshake secret the salt comes from the early secret and
        // the data is the shared secret.
        return Tls13KeySchedule.hmac(hash, Tls13KeySchedule.deriveSecretEmptyTranscript(hash, DERIVED_LABEL, secret),
                ikm);
    }
}
