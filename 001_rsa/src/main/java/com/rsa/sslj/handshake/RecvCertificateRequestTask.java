/*
 * Handles a received CertificateRequest by queuing two tasks for it: validation of its extensions
 * is queued first, then the client's processing of the request.
 */
package com.rsa.sslj.handshake;

public class RecvCertificateRequestTask extends AbstractCredentialSelectTask {

    private CertificateRequest certificateRequest;

    public RecvCertificateRequestTask(CertificateRequest certificateRequest) {
        this.certificateRequest = certificateRequest;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Client RecvCertificateRequestTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        this.queue.addIfReady(new ValidateCertificateRequestExtensionsTask(this.certificateRequest));
        this.queue.addIfReady(new ClientProcessCertificateRequestTask(this.certificateRequest));
    }
}
