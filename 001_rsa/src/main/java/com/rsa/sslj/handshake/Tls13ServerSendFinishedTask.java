/*
 * Sends the TLS 1.3 server Finished. The verify data is derived through the key schedule, then the
 * message is sent and the queued handshake records are flushed. A fresh transcript hash is then
 * stored in the TLS 1.3 handshake state for later steps to read. That state comes from the
 * context's listener, which also supplies the current server traffic secret.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

public class Tls13ServerSendFinishedTask extends HandshakeAdapter {
    @Override
    public String getName() {
        return "TLS 1.3 Server SendFinishedTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        // The listener has to be a Tls13HandshakeState; any other listener fails this cast with a
        // ClassCastException before anything is computed or sent.
        Tls13HandshakeState state = (Tls13HandshakeState) context.getHandshakeListener();
        byte[] verifyData;
        try {
            // The verify data is keyed by the server handshake traffic secret over the transcript
            // hash taken before this Finished.
            verifyData = Tls13KeySchedule.computeFinishedVerifyData(context,
                    HandshakeUtil.getJceProvider(engineState),
                    context.getCipherSuite().getHashAlgorithm(),
                    state.getCurrentServerTrafficSecret(),
                    HandshakeUtil.computeTranscriptHash(context, engineState));
        } catch (Exception e) {
            // Any failure maps to alert 47 and drops the cause.
            throw new AlertException("Error calculating the Finished verification data", AlertDescription.ILLEGAL_PARAMETER);
        }

        HandshakeUtil.sendHandshake(new Finished(verifyData), context, recordLayer);

        recordLayer.flushHandshakeRecords(false);
        // This hash is taken again after the send, not reused from the value above.
        state.setServerFinishedTranscriptHash(HandshakeUtil.computeTranscriptHash(context, engineState));

        // Logs the verify data, not the stored transcript hash, and only when SSL debugging is on.
        if (Debug.isSsl()) {
            Debug.println("Server Finished HASH", verifyData, true);
        }
    }
}
