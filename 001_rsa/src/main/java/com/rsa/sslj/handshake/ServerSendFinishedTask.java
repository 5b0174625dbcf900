/*
 * TLS 1.2 server task that builds Finished from the transcript so far and the master secret, using
 * the negotiated version and the suite's hash. It sends the message, keeps its verify data for
 * renegotiation_info, and flushes the queued handshake records.
 */
package com.rsa.sslj.handshake;

public class ServerSendFinishedTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.2 Server SendFinishedTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {

        // The master secret comes from the TLS 1.2 handshake state stored as the listener.
        HandshakeState state = (HandshakeState) hc.getHandshakeListener();

        // The transcript is read before this message is sent, so Finished covers every earlier
        // handshake message.
        Finished message = new Finished(true, hc.getTranscript().toByteArray(),
                state.getMasterSecret(), HandshakeUtil.getJceProvider(sslContext),
                hc.getNegotiatedVersionCode(), HandshakeUtil.getHashAlgorithm(hc));

        HandshakeUtil.sendHandshake(message, hc, recordLayer);

        // server_verify_data, for renegotiation_info
        hc.setServerVerifyData(message.getVerifyData());

        // A full handshake ends with this message; a resumed one ends with the client's Finished.
        recordLayer.flushHandshakeRecords(!hc.isHandshakeComplete());
    }

}
