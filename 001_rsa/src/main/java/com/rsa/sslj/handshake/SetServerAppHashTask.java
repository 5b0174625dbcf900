/*
 * Stores the transcript hash at the moment this task runs as the server Finished transcript hash,
 * so the task's queue position decides which messages the hash covers.
 */
package com.rsa.sslj.handshake;

public class SetServerAppHashTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 Server SetServerAppHashTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();
        state.setServerFinishedTranscriptHash(HandshakeUtil.computeTranscriptHash(context, engineState));
    }
}
