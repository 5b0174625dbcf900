package com.rsa.sslj.handshake;

/**
 * Derives the server application traffic keys from the master secret and the transcript hash up
 * to the server Finished, and applies them.
 */
public class Tls13ApplyServerAppSecurityParamsTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 ApplyServerAppSecurityParamsTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        try {
            HandshakeContext2 c = (HandshakeContext2) context.getHandshakeListener();
            // Kept as the current server traffic secret, which KeyUpdate chains from.
            c.setServerFinishedKey(Tls13KeySchedule.deriveServerTrafficKeys(context,
                    c.getMasterSecret(),
                    c.getTranscriptHash(),
                    false));

            Tls13ApplyServerHandshakeSecurityParamsTask.applyServerKeys(context, recordLayer, sslContext);
        } catch (Exception e) {
            throw new AlertException("Error applying security parameters", 47);
        }
    }
}
