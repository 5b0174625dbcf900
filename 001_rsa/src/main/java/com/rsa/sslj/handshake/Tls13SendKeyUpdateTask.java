package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.TripleDesKey;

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

        HandshakeContext2 c = (HandshakeContext2) context.getHandshakeListener();
        CipherSuite suite = context.getCipherSuite();
        byte[] key;
        byte[] iv;
        try {
            if (c.isServer()) {
                Tls13KeySchedule.updateServerTrafficKeys(context);
                key = c.getServerHandshakeTrafficSecret();
                iv = c.getClientAppTrafficSecret();
            } else {
                Tls13KeySchedule.updateClientTrafficKeys(context);
                key = c.getServerAppTrafficSecret();
                iv = c.getExporterSecret();
            }
        } catch (GeneralSecurityException e) {
            throw new AlertException("Error updating the traffic keys", e, 80);
        }
        recordLayer.setWriteState(CipherHelper.createEncryptor(HandshakeUtil.getJceProvider(sslContext), suite,
                new TripleDesKey(key, suite.getCipherBaseName()), iv));
    }
}
