package com.rsa.sslj.handshake;

public class CertificateStatusTask extends ServerGetCertificateStatusTask {

    /**
     * Instantiates a new certificate status task.
     *
     * @param config the config
     */
    public CertificateStatusTask(ClientHello config) {
        super(config);
    }

    @Override
    public String getName() {
        return "TLS 1.2 Server GetCertificateStatusTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl ssl_context) {
        // The parent task runs first so that getOcspResponse holds its result. That response is
        // stored as the cookie, which populateExtensions later checks.
        super.execute(context, layer, ssl_context);
        ((ClientHelloContext)context.getHandshakeListener()).setOcspStaple(getOcspResponse());
    }
}
