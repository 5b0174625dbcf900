package com.rsa.sslj.handshake;

/**
 * With the force-HRR property set, answers a ClientHello without a cookie with a stateless
 * HelloRetryRequest instead of the server flight.
 */
public class ServerForceHelloRetryRequestTask extends HandshakeAdapter {

    private final ClientHello2 clientHello;

    public ServerForceHelloRetryRequestTask(ClientHello2 clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server ForceHelloRetryRequestTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        if (!SecurityProperties.isServerForceHrr()
                || this.clientHello.loadExtension(TlsExtensionType.COOKIE.getCode()) != null) {
            return;
        }
        // The rest of the flight is dropped; only the retry is sent.
        this.context.clear();
        context.addEntry(new SupportedVersionsExtension(context.getSelectedCompression()));
        this.context.addIfReady(new SelectNamedGroupTask());
        this.context.addIfReady(new SendHelloRetryRequestTask(this.clientHello));
    }
}
