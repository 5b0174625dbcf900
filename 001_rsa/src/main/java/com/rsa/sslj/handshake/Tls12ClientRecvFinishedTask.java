/*
 * Runs on the client when the server's TLS 1.2 Finished arrives. It checks the verify data against
 * the master secret and the transcript, records the server's verify data, and queues the remaining
 * client steps. Whether the client still has to send its own flight depends on the flag that
 * Tls12ClientRecvServerHelloTask sets, which is true only for a resumed session.
 */
package com.rsa.sslj.handshake;

/**
 * Verifies the server's Finished on the client. In the abbreviated (resumed) handshake the client
 * answers with its ChangeCipherSpec and Finished.
 */
public class Tls12ClientRecvFinishedTask extends FinishedTaskBase {

    public Tls12ClientRecvFinishedTask(Finished message, byte[] transcript) {
        super(message, transcript);
    }

    @Override
    public String getName() {
        return "TLS 1.2 Client RecvFinishedTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {
        HandshakeState state = (HandshakeState) hc.getHandshakeListener();
        if (!finishedMessage.verify(true, verifyData,
                state.getMasterSecret(), hc.getNegotiatedVersionCode(),
                HandshakeUtil.getHashAlgorithm(hc))) {
            throw new AlertException("Finished did not verify",
                    AlertDescription.HANDSHAKE_FAILURE);
        }
        // server_verify_data, for renegotiation_info
        hc.setServerVerifyData(finishedMessage.getVerifyData());
        // A full handshake ends with this message; a resumed one ends with the client's Finished.
        recordLayer.setCipherSpecChanged(!hc.isHandshakeComplete());
        // In the resumed case the server's ChangeCipherSpec and Finished came first. The client
        // therefore sends its ChangeCipherSpec at once and queues its Finished ahead of
        // ClientFinishHandshakeTask.
        if (hc.isHandshakeComplete()) {
            HandshakeUtil.sendChangeCipherSpec(state, hc, recordLayer);
            queue.addIfReady(new SendFinishedTask());
        }
        queue.addIfReady(new ClientFinishHandshakeTask());
    }
}
