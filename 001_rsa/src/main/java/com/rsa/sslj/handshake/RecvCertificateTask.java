/*
 * Defers a received Certificate message to a ProcessCertificateTask queued with the same
 * renegotiation flag, which does the checks and chooses the next expected message.
 */
package com.rsa.sslj.handshake;

/*
 * Processes the received certificate message
 */
public class RecvCertificateTask extends HandshakeAdapter {

    private final CertificateMessage certificateMessage;
    private final boolean renegotiation;

    public RecvCertificateTask(CertificateMessage certificateMessage,
            boolean renegotiation) {
        this.certificateMessage = certificateMessage;
        this.renegotiation = renegotiation;
    }

    @Override
    public String getName() {
        return "TLS 1.2 RecvCertificateTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {

        // Nothing is checked here; all validation happens in the queued task.
        queue.addIfReady(new ProcessCertificateTask(
                certificateMessage, renegotiation));

    }

}
