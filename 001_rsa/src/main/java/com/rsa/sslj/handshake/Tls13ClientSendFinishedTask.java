/*
 * Builds the client Finished message from verify data derived by Tls13KeySchedule, sends it and
 * then flushes the record layer's pending handshake records. The base key is the current client
 * traffic secret in Tls13HandshakeState, so earlier key-schedule tasks must have set it before
 * this task runs.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

/**
 * Computes and sends the client Finished message.
 */
public class Tls13ClientSendFinishedTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 Client SendFinishedTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
        byte[] verifyData;
        try {
            // The verify data uses the client key material and the transcript hash at send time.
            // Any failure becomes one alert.
            verifyData = Tls13KeySchedule.computeFinishedVerifyData(context, HandshakeUtil.getJceProvider(sslContext),
                    context.getCipherSuite().getHashAlgorithm(), c.getCurrentClientTrafficSecret(),
                    HandshakeUtil.computeTranscriptHash(context, sslContext));
        } catch (Exception e) {
            throw new AlertException("Error calculating the Finished verification data", AlertDescription.ILLEGAL_PARAMETER);
        }

        Finished f = new Finished(verifyData);

        HandshakeUtil.sendHandshake(f, context, recordLayer);
        recordLayer.flushHandshakeRecords(true);
        // The verify data is logged only when SSL debugging is on, and only after the message has
        // been sent and flushed.
        if (Debug.isSsl()) {
            Debug.println("Client Finished HASH", verifyData, true);
        }
    }

}
