/*
 * Sends a KeyUpdate and rekeys the local write direction. It also provides updateTrafficKeys,
 * which Tls13RecvKeyUpdateTask shares. That helper steps one side's traffic secret through
 * Tls13KeySchedule and installs the new keys with the apply tasks' static helpers.
 */
package com.rsa.sslj.handshake;

import java.security.GeneralSecurityException;

/**
 * Sends a KeyUpdate, then moves our own traffic secret one step and switches the write side to
 * its new keys. The KeyUpdate itself still goes out under the old keys.
 */
public class Tls13SendKeyUpdateTask extends HandshakeAdapter {

    private final KeyUpdateMessage.RequestUpdate requestUpdate;

    public Tls13SendKeyUpdateTask(KeyUpdateMessage.RequestUpdate requestUpdate) {
        this.requestUpdate = requestUpdate;
    }

    @Override
    public String getName() {
        return "TLS 1.3 SendKeyUpdateTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        HandshakeUtil.sendHandshake(new KeyUpdateMessage(this.requestUpdate), context, recordLayer);

        // For the local direction a client passes true and a server false, the opposite of what
        // the receive task passes.
        updateTrafficKeys(context, recordLayer, sslContext, !context.getHandshakeListener().isServer());
    }

    /**
     * Moves the client's (or the server's) traffic secret one step and applies its new keys: on
     * the write side for our own, on the read side for the peer's.
     */
    static void updateTrafficKeys(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext,
            boolean client) {
        try {
            // Each branch pairs one secret update with the matching apply helper, so the derived
            // keys are installed for the same side whose secret moved.
            if (client) {
                Tls13KeySchedule.updateClientTrafficKeys(context);
                Tls13ApplyClientSecurityParamsTask.applyClientKeys(context, recordLayer, sslContext);
            } else {
                Tls13KeySchedule.updateServerTrafficKeys(context);
                Tls13ApplyServerHandshakeSecurityParamsTask.applyServerKeys(context, recordLayer, sslContext);
            }
        } catch (GeneralSecurityException e) {
            // Errors from either the derivation or the apply step become a single internal_error
            // alert.
            throw new AlertException("Error updating the traffic keys", e, AlertDescription.INTERNAL_ERROR);
        }
    }
}
