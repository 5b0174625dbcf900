package com.rsa.sslj.handshake;

/*
 * Processes the received certificates
 *
 */
public class ProcessCertificateTask extends HandshakeAdapter {

    private CertificateMessage certificateMessage;
    private boolean renegotiation;

    public ProcessCertificateTask(CertificateMessage certificateMessage,
            boolean renegotiation) {
        this.certificateMessage = certificateMessage;
        this.renegotiation = renegotiation;
    }

    @Override
    public String getName() {
        return "TLS 1.2 ProcessCertificateTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {
        // Perform certificate related functions
        
        if (renegotiation && (hc.getSessionToResume() != null)) {
            // try to resolve object identity
            if ((hc.getPeerCertificates() != null) &&
                    hc.getPeerCertificates().length > 0 &&
                    (certificateMessage.getCertificates() != null) &&
                    certificateMessage.getCertificates().length > 0) { 
                // On renegotiation with a session to resume, the new leaf must be the same object
                // or equal to the stored one. Otherwise the handshake fails with bad_certificate,
                // as it does below when the message holds no certificate.
                if (!((hc.getPeerCertificates()[0]
                        == certificateMessage.getCertificates()[0])
                        || hc.getPeerCertificates()[0].
                        equals(certificateMessage.getCertificates()[0]))) {
                    // The certificate is not same on renegotiation.
                    throw new AlertException("Certificate changed during " +
                            "renegotiation.",
                            AlertDescription.BAD_CERTIFICATE);
                }
            }
        }

        if ((certificateMessage.getCertificates() == null)
                || (certificateMessage.getCertificates().length == 0)) {
            throw new AlertException("No certificates found for authentication",
                    AlertDescription.BAD_CERTIFICATE);
        }
        
        // The stored chain is replaced only after both checks pass.
        hc.setPeerCertificates(certificateMessage.getCertificates());

        // A renegotiation skips chain verification. The next expected message depends on whether
        // the suite has a ServerKeyExchange.
        if (renegotiation) {

            if (ServerKeyExchange.
                    hasServerKeyExchange(hc.getCipherSuite())) {
                hc.setExpectedMessageType(HandshakeType.SERVER_KEY_EXCHANGE.
                        getCode());
            } else {
                hc.setExpectedMessageType(HandshakeType.SERVER_HELLO_DONE.
                        getCode());
            }

        } else {
            // Verify the certificate chain
            queue.addIfReady(new VerifyCertificateTask(false));

            // A first handshake queues chain verification, then expects ClientKeyExchange.
            hc.setExpectedMessageType(HandshakeType.CLIENT_KEY_EXCHANGE.
                    getCode());
        }

    }

}
