/*
 * Handles a received TLS 1.2 CertificateStatus on the client. It first checks that the client
 * state recorded an OCSP request, then stores the raw response, wrapped as OCSP parameters, in
 * that state for the later certificate check.
 */
package com.rsa.sslj.handshake;

import com.rsa.jcp.OCSPWithResponseParameters;

/**
 * Keeps the OCSP response the server stapled, for VerifyCertificateTask. A CertificateStatus the
 * client did not ask for is an unexpected message.
 */
public class Tls12ClientRecvCertificateStatusTask extends HandshakeAdapter {

    private final CertificateStatusMessage message;

    public Tls12ClientRecvCertificateStatusTask(CertificateStatusMessage message) {
        this.message = message;
    }

    @Override
    public String getName() {
        return "TLS 1.2 Client RecvCertificateStatusTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {
        ClientHandshakeState state = (ClientHandshakeState) hc.getHandshakeListener();
        // isOcspRequested is true only when the ServerHello carried status_request, as
        // Tls12ClientRecvServerHelloTask records it.
        if (!state.isOcspRequested()) {
            HandshakeUtil.throwUnexpectedMessage(HandshakeType.CERTIFICATE_STATUS.getCode());
        }
        state.setOcspResponse(new OCSPWithResponseParameters(message.getResponse()));
    }
}
