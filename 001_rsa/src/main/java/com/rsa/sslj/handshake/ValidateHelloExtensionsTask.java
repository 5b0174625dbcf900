/*
 * Validates the extensions of a ServerHello or HelloRetryRequest against the entries the client
 * sent. The flag fixed at construction chooses between the retry and ServerHello rule sets.
 */
package com.rsa.sslj.handshake;

public class ValidateHelloExtensionsTask extends HandshakeAdapter {

    private final HelloMessage hello;
    private final boolean helloRetry;

    public ValidateHelloExtensionsTask(HelloMessage hello, boolean helloRetry) {
        this.hello = hello;
        this.helloRetry = helloRetry;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Client ValidateHelloExtensionsTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        ExtensionValidator.validateResponse(context.getSortedEntries(),
                this.hello.getExtensionList(),
                this.helloRetry ? ExtensionValidator.ServerMessageType.HRR : ExtensionValidator.ServerMessageType.SH);
    }

    /**
     * Exposes the flag, so holders of this task can tell a retry validation from a ServerHello
     * one.
     */
    public boolean isHelloRetry() {
        return this.helloRetry;
    }

}
