/*
 * Starts a TLS 1.3 client handshake by queueing four tasks in order: key exchange preparation, the
 * status request extension, the optional certificate_authorities extension and finally the
 * ClientHello send.
 */
package com.rsa.sslj.handshake;

/**
 * Queues the work that builds the ClientHello.
 */
public class Tls13ClientStartHandshakeTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 Client StartHandshakeTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        // Extension tasks run before Tls13ClientSendClientHelloTask, so their entries are in the context
        // when the hello is built.
        this.queue.addIfReady(new ClientPrepareKeyExchangeTask());
        this.queue.addIfReady(new ClientAddStatusRequestExtensionTask());
        // The certificate_authorities task is queued only when the client security property
        // enables it.
        if (SecurityProperties.isClientEnableCaExtension()) {
            this.queue.addIfReady(new AddCertificateAuthoritiesExtensionTask());
        }
        this.queue.addIfReady(new Tls13ClientSendClientHelloTask());
    }

}
