/*
 * Checks the client's Finished message and decides what the server sends next. A full handshake
 * replies with ChangeCipherSpec and its own Finished. A resumed one has sent those already and
 * only finishes.
 */
package com.rsa.sslj.handshake;

public class RecvFinishedTask extends FinishedTaskBase {

    public RecvFinishedTask(Finished message, byte[] local_verify) {
        super(message, local_verify);
    }

    @Override
    public String getName() {
        return "TLS 1.2 Server RecvFinishedTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        HandshakeState h_context = (HandshakeState) context.getHandshakeListener();
        // The message is checked against the locally computed verify data given as local_verify,
        // using the master secret. A mismatch is alert 40.
        if (!finishedMessage.verify(false, verifyData,
                h_context.getMasterSecret(), context.getNegotiatedVersionCode(),
                HandshakeUtil.getHashAlgorithm(context))) {
            throw new AlertException("Finished did not verify",
                    AlertDescription.HANDSHAKE_FAILURE);
        }
        // These bytes are kept for the renegotiation_info extension in a later hello.
        context.setClientVerifyData(finishedMessage.getVerifyData());
        layer.setCipherSpecChanged(context.isHandshakeComplete());
        if (!context.isHandshakeComplete()) {
            HandshakeUtil.sendChangeCipherSpec(h_context, context, layer);
            this.queue.addIfReady(new ServerSendFinishedTask());
        }
        this.queue.addIfReady(new ServerFinishHandshakeTask());
    }

}
