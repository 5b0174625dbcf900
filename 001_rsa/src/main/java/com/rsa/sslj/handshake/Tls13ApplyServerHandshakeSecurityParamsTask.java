/*
 * Derives server traffic keys and installs them on the record layer; deriveServerKeys is the step
 * that subclasses override to switch from handshake inputs to application inputs. The derived
 * server traffic secret is stored in the state before the keys are installed.
 */
package com.rsa.sslj.handshake;

import java.security.GeneralSecurityException;

/**
 * Derives the server handshake traffic keys and applies them: the server writes with them, the
 * client reads with them.
 */
public class Tls13ApplyServerHandshakeSecurityParamsTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 ApplyServerHandshakeSecurityParamsTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        try {
            Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
            // The server traffic secret is kept as the server Finished base key, and KeyUpdate
            // chains from it.
            c.setCurrentServerTrafficSecret(deriveServerKeys(context, c));

            // applyServerKeys reads the server write key and IV from the state, not from the
            // returned secret, so it relies on the derivation having stored them there.
            applyServerKeys(context, recordLayer, sslContext);
        } catch (Exception e) {
            // Any failure here, including a failed cast of the listener, is reported as
            // illegal_parameter.
            throw new AlertException("Error applying security parameters", AlertDescription.ILLEGAL_PARAMETER);
        }
    }

    byte[] deriveServerKeys(HandshakeContext context, Tls13HandshakeState c) throws GeneralSecurityException {
        // The handshake variant passes true as the last argument, while the application subclass
        // passes false.
        return Tls13KeySchedule.deriveServerTrafficKeys(context, c.getHandshakeSecret(), c.getServerHelloTranscriptHash(),
                true);
    }

    static void applyServerKeys(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
        Tls13ApplyClientSecurityParamsTask.applyKeys(context, recordLayer, sslContext,
                c.getServerWriteKey(), c.getServerWriteIv(), c.isServer());
    }
}
