/*
 * Sets the first secret of the TLS 1.3 key schedule in the handshake state, from the negotiated
 * suite's hash and any accepted PSK.
 */
package com.rsa.sslj.handshake;

/**
 * Computes the early secret, HKDF-Extract(0, PSK), with zeros in place of the PSK when none was
 * accepted.
 */
public class Tls13CalculateEarlySecretTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 CalculateEarlySecretTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
        HashAlgorithm hash = context.getCipherSuite().getHashAlgorithm();
        PskCredential psk = c.getPskCredential();
        // The array length follows the suite hash, for example 32 bytes for SHA-256 and 48 for
        // SHA-384.
        c.setEarlySecret(Tls13KeySchedule.hmac(hash, null,
                psk != null ? psk.getKey() : new byte[hash.getDigestLength()]));
    }
}
