package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * Verifies the server Finished and queues the client's closing flight.
 */
public class RecvFinishedTask2 extends Tls13FinishedVerifyTask {

    public RecvFinishedTask2(Finished finished) {
        super(finished);
    }

    @Override
    public String getName() {
        return "TLS 1.3 Client RecvFinishedTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
        // Verified against the server handshake traffic secret before anything new is added to the
        // transcript.
        verifyFinished(context, sslContext, c.getCurrentServerTrafficSecret());

        recordLayer.setCipherSpecChanged(false);

        // The extra ChangeCipherSpec is sent only in middlebox mode and only when no
        // HelloRetryRequest came, after which it was sent already.
        if (SecurityProperties.isTls13Middlebox() && !context.isHelloRetryReceived()) {
            this.context.addIfReady(new Tls13SendChangeCipherSpecMessageTask());
        }

        this.context.addIfReady(new ApplyClientHandshakeSecurityParamsTask());
        // SendCertificatesTask must stay ahead of SendCertificateVerifyTask, since it may remove
        // that task from the queue.
        this.context.addIfReady(new SendCertificatesTask());
        this.context.addIfReady(new SendCertificateVerifyTask());
        this.context.addIfReady(new SendFinishedTask2());
        this.context.addIfReady(new Tls13CalculateMasterSecretTask());
        this.context.addIfReady(new ApplyClientAppSecurityParamsTask());
        this.context.addIfReady(new Tls13ApplyServerAppSecurityParamsTask());

        this.context.addIfReady(new ClientFinishHandshakeTask());

        // The buffered bytes join the transcript only after verifyFinished, so the check ran on
        // the earlier transcript. The stored hash then includes them and feeds the application key
        // derivation.
        final ByteBuffer buff = ByteBuffer.wrap(((Tls13HandshakeState) context.getHandshakeListener()).getReceivedFinished().toByteArray());
        HandshakeUtil.updateTranscript(context, buff, 0);
        c.setServerFinishedTranscriptHash(HandshakeUtil.computeTranscriptHash(context, sslContext));
        if (Debug.isVerbose()) {
            Debug.println("Server Finished message verification PASSED");
        }
    }
}
