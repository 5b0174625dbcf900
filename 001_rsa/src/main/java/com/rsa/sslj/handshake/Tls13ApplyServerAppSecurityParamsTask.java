/*
 * Reuses the parent's execute, which stores the returned secret as the current server traffic
 * secret and installs the server keys. Only the inputs differ: the master secret and the server
 * Finished transcript hash replace the handshake secret and the ServerHello hash.
 */
package com.rsa.sslj.handshake;

import java.security.GeneralSecurityException;

/**
 * Derives the server application traffic keys from the master secret and the transcript hash up
 * to the server Finished, and applies them.
 */
public class Tls13ApplyServerAppSecurityParamsTask extends Tls13ApplyServerHandshakeSecurityParamsTask {

    @Override
    public String getName() {
        return "TLS 1.3 ApplyServerAppSecurityParamsTask";
    }

    @Override
    byte[] deriveServerKeys(HandshakeContext context, Tls13HandshakeState c) throws GeneralSecurityException {
        return Tls13KeySchedule.deriveServerTrafficKeys(context, c.getMasterSecret(), c.getServerFinishedTranscriptHash(), false);
    }
}
