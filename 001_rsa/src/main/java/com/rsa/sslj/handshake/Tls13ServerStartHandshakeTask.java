/*
 * Starts the server side of a TLS 1.3 handshake by queuing the task that processes the received
 * ClientHello; nothing is sent here.
 */
package com.rsa.sslj.handshake;

public class Tls13ServerStartHandshakeTask extends HandshakeAdapter {
    /**
     * Set once in the constructor and handed to the receive task as is.
     */
    private Tls13ClientHello clientHello;

    public Tls13ServerStartHandshakeTask(ClientHello clientHello) {
        // The ClientHello is wrapped once here so that every later task shares the same
        // Tls13ClientHello.
        this.clientHello = new Tls13ClientHello(clientHello);
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server StartHandshakeTask";
    }

    @Override
    public void execute(HandshakeContext ctx, RecordLayer recordLayer, SSLContextImpl engineState) {
        // Only queues ClientHello processing; ctx is not used.
        queue.addIfReady(new Tls13ServerRecvClientHelloTask(clientHello));
    }
}
