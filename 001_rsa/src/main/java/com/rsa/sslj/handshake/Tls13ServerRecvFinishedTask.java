/*
 * Verifies the client Finished on the server with the current client traffic secret. Only after
 * that check passes does it queue the switch to client application keys and the end of the
 * handshake.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

public class Tls13ServerRecvFinishedTask extends Tls13FinishedVerifyTask {
    public Tls13ServerRecvFinishedTask(Finished finished) {
        super(finished);
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server RecvFinishedTask";
    }

    @Override
    public void execute(HandshakeContext handshakeContext, RecordLayer recordLayer, SSLContextImpl engineState) {
        // verify the client handshake data
        verifyFinished(handshakeContext,
                engineState,
                ((Tls13HandshakeState)handshakeContext.getHandshakeListener()).getCurrentClientTrafficSecret());
        // Reached only if verifyFinished returns normally. Only then does the incoming side switch
        // to client application keys and the handshake finish.
        recordLayer.setCipherSpecChanged(true);
        // The queue order makes client application keys apply before ServerFinishHandshakeTask
        // runs.
        queue.addIfReady(new ApplyClientAppSecurityParamsTask());
        queue.addIfReady(new ServerFinishHandshakeTask());

        // Logged only after a pass; a failed check has already thrown its alert.
        if (Debug.isVerbose()) {
            Debug.println("Client Finished message verification PASSED");
        }
    }
}
