/*
 * Derives the client handshake traffic secret from the handshake secret and the ServerHello
 * transcript hash, stores it in the TLS 1.3 handshake state, and has the parent task apply it.
 */
package com.rsa.sslj.handshake;

public class ApplyClientHandshakeSecurityParamsTask extends Tls13ApplyClientSecurityParamsTask {

    @Override
    public String getName() {
        return "TLS 1.3 ApplyClientHandshakeSecurityParamsTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        try {
            Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
            c.setCurrentClientTrafficSecret(Tls13KeySchedule.deriveClientTrafficKeys(context,
                    c.getHandshakeSecret(),
                    c.getServerHelloTranscriptHash(),
                    true));

            super.execute(context, recordLayer, sslContext);
        } catch (Exception e) {
            // Any exception, including alerts from the parent task, surfaces as illegal_parameter,
            // and the original cause is dropped.
            throw new AlertException("Error applying security parameters", AlertDescription.ILLEGAL_PARAMETER);
        }
    }

}
