package com.rsa.sslj.handshake;

/*
 * Initiates the handshake after connection.
 */
public class StartHandshakeTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.2 Client StartHandshakeTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {

        // The status request task is added first, ahead of the ClientHello task.
        queue.addIfReady(new ClientAddStatusRequestExtensionTask());

        // Build and send client hello
        queue.addIfReady(new SendClientHelloTask());
    }

}
