/*
 * Derives the client application traffic secret from the master secret and the transcript hash
 * taken at the server Finished, and stores it in the TLS 1.3 handshake state. The parent task then
 * applies it, and a Finished message is expected next.
 */
package com.rsa.sslj.handshake;

public class ApplyClientAppSecurityParamsTask extends Tls13ApplyClientSecurityParamsTask {

    @Override
    public String getName() {
        return "TLS 1.3 ApplyClientAppSecurityParamsTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        try {
            Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
            c.setCurrentClientTrafficSecret(Tls13KeySchedule.deriveClientTrafficKeys(context,
                    c.getMasterSecret(),
                    c.getServerFinishedTranscriptHash(),
                    false));

            super.execute(context, recordLayer, sslContext);

            context.setExpectedMessageType(HandshakeType.FINISHED.getCode());
        } catch (Exception e) {
            // Every exception, including an alert thrown by the parent task, is replaced by this
            // generic illegal_parameter alert, and the cause is dropped.
            throw new AlertException("Error applying security parameters", AlertDescription.ILLEGAL_PARAMETER);
        }

    }

}
