/*
 * Runs on the client when the server's TLS 1.3 Finished arrives. It verifies the message and
 * queues the client's remaining flight in order, including key changes, certificate messages and
 * Finished. It then appends the server Finished to the transcript and stores the resulting hash,
 * which Tls13ApplyServerAppSecurityParamsTask uses to derive the server application keys.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * Verifies the server Finished and queues the client's closing flight.
 */
public class Tls13ClientRecvFinishedTask extends Tls13FinishedVerifyTask {

    public Tls13ClientRecvFinishedTask(Finished finished) {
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
            this.queue.addIfReady(new Tls13SendChangeCipherSpecMessageTask());
        }

        // TaskQueue runs tasks in insertion order, so each step sees what earlier ones set; the
        // master secret task comes before both application key tasks, which read it.
        this.queue.addIfReady(new ApplyClientHandshakeSecurityParamsTask());
        // SendCertificatesTask must stay ahead of SendCertificateVerifyTask, since it may remove
        // that task from the queue.
        this.queue.addIfReady(new SendCertificatesTask());
        this.queue.addIfReady(new SendCertificateVerifyTask());
        this.queue.addIfReady(new Tls13ClientSendFinishedTask());
        this.queue.addIfReady(new Tls13CalculateMasterSecretTask());
        this.queue.addIfReady(new ApplyClientAppSecurityParamsTask());
        this.queue.addIfReady(new Tls13ApplyServerAppSecurityParamsTask());

        this.queue.addIfReady(new ClientFinishHandshakeTask());

        // The buffered bytes join the transcript only after verifyFinished, so the check ran on
        // the earlier transcript. The stored hash then includes them and feeds the application key
        // derivation.
        final ByteBuffer buff = ByteBuffer.wrap(c.getReceivedFinished().toByteArray());
        HandshakeUtil.updateTranscript(context, buff, 0);
        // Stored while the tasks are only queued; Tls13ApplyServerAppSecurityParamsTask reads this
        // hash when it runs.
        c.setServerFinishedTranscriptHash(HandshakeUtil.computeTranscriptHash(context, sslContext));
        if (Debug.isVerbose()) {
            Debug.println("Server Finished message verification PASSED");
        }
    }
}
