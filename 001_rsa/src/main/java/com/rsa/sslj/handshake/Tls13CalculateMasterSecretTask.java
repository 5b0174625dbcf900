package com.rsa.sslj.handshake;

import java.security.GeneralSecurityException;

/**
 * Computes the master secret, HKDF-Extract(Derive-Secret(handshake secret, "derived", ""), 0).
 */
public class Tls13CalculateMasterSecretTask extends HandshakeAdapter {

    private static final byte[] DERIVED_LABEL = "derived".getBytes();

    @Override
    public String getName() {
        return "TLS 1.3 CalculateMasterSecretTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        HandshakeContext2 c = (HandshakeContext2) context.getHandshakeListener();
        HashAlgorithm hash = context.getCipherSuite().getHashAlgorithm();
        try {
            byte[] salt = Tls13KeySchedule.deriveSecretEmptyTranscript(hash, DERIVED_LABEL, c.getClientTrafficSecret());
            c.setMasterSecret(Tls13KeySchedule.hmac(hash, salt, new byte[hash.getDigestLength()]));
        } catch (GeneralSecurityException e) {
            throw new AlertException("Error calculating the master secret", e, 80);
        }
    }
}
