/*
 * Checks the extensions of a received CertificateRequest against the rules for that message type.
 * It changes no state, and unlike the checks of server responses, it does not compare the list
 * with the entries the client sent.
 */
package com.rsa.sslj.handshake;

public class ValidateCertificateRequestExtensionsTask extends AbstractCredentialSelectTask {

    private CertificateRequest certificateRequest;

    public ValidateCertificateRequestExtensionsTask(CertificateRequest certificateRequest) {
        this.certificateRequest = certificateRequest;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Client ValidateCertificateRequestExtensionsTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        ExtensionValidator.validateRequest(this.certificateRequest.getExtensions(), ExtensionValidator.ClientMessageType.CR);
    }

}
