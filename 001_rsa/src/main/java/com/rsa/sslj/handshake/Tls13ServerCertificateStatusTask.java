/*
 * Reuses ServerGetCertificateStatusTask to obtain an OCSP response for this ClientHello, then
 * stores the response in the context as an entry.
 */
package com.rsa.sslj.handshake;

/**
 * Fetches an OCSP response for the server chain and, when there is one, adds it as the
 * status_request extension that travels with the end-entity certificate.
 */
public class Tls13ServerCertificateStatusTask extends ServerGetCertificateStatusTask {

    public Tls13ServerCertificateStatusTask(Tls13ClientHello clientHello) {
        super(clientHello);
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server CertificateStatusTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        super.execute(context, layer, sslContext);
        // With no response nothing is added, and the certificates go out without a status entry.
        if (getOcspResponse() != null) {
            context.addEntry(new StatusRequestExtension(getOcspResponse()));
        }
    }
}
