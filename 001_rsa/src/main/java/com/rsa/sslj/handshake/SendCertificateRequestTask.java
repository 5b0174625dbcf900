/*
 * Sends a TLS 1.3 CertificateRequest when the server needs or wants client authentication. It also
 * sets the next expected message: Certificate after a request, Finished otherwise.
 */
package com.rsa.sslj.handshake;

public class SendCertificateRequestTask extends HandshakeAdapter {
    @Override
    public String getName() {
        return "TLS 1.3 Server SendCertificateRequestTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        if (context.isNeedClientAuth() || context.isWantClientAuth()) {
            // signature_algorithms is mandatory in a TLS 1.3 CertificateRequest (RFC 8446 4.3.2).
            SignatureAlgorithmsExtension signatureAlgorithms = new SignatureAlgorithmsExtension(context.getSuiteBMode());
            signatureAlgorithms.setVersion(ProtocolVersion.TLS_1_3);
            context.addEntry(signatureAlgorithms);
            // signature_algorithms_cert lists the schemes accepted on certificates, taken from
            // SecurityProperties rather than from the Suite B setting.
            context.addEntry(new SignatureAlgorithmsCertExtension(SecurityProperties.getCertificateSignatureSchemes()));

            if (SecurityProperties.getOcspStaplingConfig().isClientEnabled()) {
                // The status_request extension is also kept on the handshake state, so it is
                // available after the request is sent.
                CertificateStatusRequestExtension certificateStatusRequestExt = new CertificateStatusRequestExtension(ProtocolVersion.TLS_1_3);
                context.addEntry(certificateStatusRequestExt);

                // store the status request extension in the handshake state
                ((Tls13HandshakeState) context.getHandshakeListener()).setStatusRequest(certificateStatusRequestExt);
            }

            // The request context is empty, as RFC 8446 requires for a request sent during the
            // handshake. The extensions are the context's sorted entries.
            HandshakeUtil.sendHandshake(new CertificateRequest(new byte[0], context.getSortedEntries()), context, recordLayer);
            context.setExpectedMessageType(HandshakeType.CERTIFICATE.getCode());
        } else {
            context.setExpectedMessageType(HandshakeType.FINISHED.getCode());
        }
    }
}
