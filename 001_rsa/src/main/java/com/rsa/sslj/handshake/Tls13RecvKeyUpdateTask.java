/*
 * Handles an incoming KeyUpdate by calling the shared Tls13SendKeyUpdateTask.updateTrafficKeys for
 * the peer's direction, then queues a reply when one is asked for.
 */
package com.rsa.sslj.handshake;

/**
 * Handles a received KeyUpdate: the peer's traffic secret moves one step and the read side
 * switches to its new keys. A requested update is answered with a KeyUpdate of our own.
 */
public class Tls13RecvKeyUpdateTask extends HandshakeAdapter {

    private final KeyUpdateMessage keyUpdate;

    public Tls13RecvKeyUpdateTask(KeyUpdateMessage keyUpdate) {
        this.keyUpdate = keyUpdate;
    }

    @Override
    public String getName() {
        return "TLS 1.3 RecvKeyUpdateTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        // isServer is passed as the client flag. On a server this steps the client's secret, which
        // is the peer's and the read side. On a client it steps the server's.
        Tls13SendKeyUpdateTask.updateTrafficKeys(context, recordLayer, sslContext,
                context.getHandshakeListener().isServer());

        // Only UPDATE_REQUESTED triggers a reply, and that reply asks for none, so one request
        // never starts an endless exchange of updates.
        if (this.keyUpdate.getRequestUpdate() == KeyUpdateMessage.RequestUpdate.UPDATE_REQUESTED) {
            this.queue.addIfReady(new Tls13SendKeyUpdateTask(KeyUpdateMessage.RequestUpdate.UPDATE_NOT_REQUESTED));
        }
    }
}
