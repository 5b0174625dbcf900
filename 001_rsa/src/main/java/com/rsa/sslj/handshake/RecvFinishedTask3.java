package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

public class RecvFinishedTask3 extends Tls13FinishedVerifyTask {
    public RecvFinishedTask3(Finished finished) {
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
        context.addIfReady(new ApplyClientAppSecurityParamsTask());
        context.addIfReady(new ServerFinishHandshakeTask());

        if (Debug.isVerbose()) {
            Debug.println("Client Finished message verification PASSED");
        }
    }
}
