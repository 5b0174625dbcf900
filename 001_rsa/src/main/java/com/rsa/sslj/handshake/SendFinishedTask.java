/*
 * Computes the client Finished over the transcript with the master secret, sends it, and saves its
 * verify data for renegotiation.
 */
package com.rsa.sslj.handshake;

public class SendFinishedTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.2 Client SendFinishedTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {

        ClientHandshakeState state = (ClientHandshakeState)
                hc.getHandshakeListener();

        // Prepare and send the verification message
        Finished message = new Finished(false, hc.getTranscript().toByteArray(),
                state.getMasterSecret(), HandshakeUtil.getJceProvider(sslContext),
                hc.getNegotiatedVersionCode(), HandshakeUtil.getHashAlgorithm(hc));

        // sendHandshake appends this Finished to the transcript only after its verify data was
        // computed from the earlier contents.
        HandshakeUtil.sendHandshake(message, hc, recordLayer);

        // Record the verify data as it was sent for renegotiation
        hc.setClientVerifyData(message.getVerifyData());

        // Flushing passes the handshake-complete flag, which SendClientHelloTask sets when
        // resuming a cached session.
        recordLayer.flushHandshakeRecords(hc.isHandshakeComplete());
    }

}
