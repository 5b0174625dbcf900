/*
 * Passes the server's OCSP response to the handshake listener. ProcessClientHelloTask reads it
 * there when it builds the ServerHello extensions.
 */
package com.rsa.sslj.handshake;

public class CertificateStatusTask extends ServerGetCertificateStatusTask {

    /**
     * Instantiates a new certificate status task.
     *
     * @param clientHello the ClientHello
     */
    public CertificateStatusTask(ClientHello clientHello) {
        super(clientHello);
    }

    @Override
    public String getName() {
        return "TLS 1.2 Server GetCertificateStatusTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        // The parent runs first so that getOcspResponse holds its result before it is copied into
        // the ClientHelloContext. A null result leaves no status_request entry in the ServerHello.
        super.execute(context, layer, sslContext);
        ((ClientHelloContext)context.getHandshakeListener()).setOcspStaple(getOcspResponse());
    }
}
