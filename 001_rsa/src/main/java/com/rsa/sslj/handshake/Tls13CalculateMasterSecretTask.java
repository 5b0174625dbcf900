/*
 * Final extract step of the TLS 1.3 key schedule. It reads the handshake secret from the state,
 * chains it through extractNext with a digest-length zero input, and stores the master secret used
 * for the application traffic keys.
 */
package com.rsa.sslj.handshake;

import java.security.GeneralSecurityException;

/**
 * Computes the master secret, HKDF-Extract(Derive-Secret(handshake secret, "derived", ""), 0).
 */
public class Tls13CalculateMasterSecretTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 CalculateMasterSecretTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
        HashAlgorithm hash = context.getCipherSuite().getHashAlgorithm();
        try {
            // Must run after the handshake secret is set. Tls13ClientRecvFinishedTask queues it
            // ahead of the application key tasks that read the master secret.
            c.setMasterSecret(Tls13CalculateHandshakeSecretTask.extractNext(hash, c.getHandshakeSecret(),
                    new byte[hash.getDigestLength()]));
        } catch (GeneralSecurityException e) {
            throw new AlertException("Error calculating the master secret", e, AlertDescription.INTERNAL_ERROR);
        }
    }
}
