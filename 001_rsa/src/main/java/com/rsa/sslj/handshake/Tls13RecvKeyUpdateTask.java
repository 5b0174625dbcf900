package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.TripleDesKey;

import java.security.GeneralSecurityException;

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
        HandshakeContext2 c = (HandshakeContext2) context.getHandshakeListener();
        CipherSuite suite = context.getCipherSuite();
        byte[] key;
        byte[] iv;
        try {
            if (c.isServer()) {
                Tls13KeySchedule.updateClientTrafficKeys(context);
                key = c.getServerAppTrafficSecret();
                iv = c.getExporterSecret();
            } else {
                Tls13KeySchedule.updateServerTrafficKeys(context);
                key = c.getServerHandshakeTrafficSecret();
                iv = c.getClientAppTrafficSecret();
            }
        } catch (GeneralSecurityException e) {
            throw new AlertException("Error updating the traffic keys", e, 80);
        }
        recordLayer.setReadState(CipherHelper.createDecryptor(HandshakeUtil.getJceProvider(sslContext), suite,
                new TripleDesKey(key, suite.getCipherBaseName()), iv));

        if (this.keyUpdate.getRequestUpdate() == KeyUpdateMessage.RequestUpdate.UPDATE_REQUESTED) {
            this.context.addIfReady(new Tls13SendKeyUpdateTask(KeyUpdateMessage.RequestUpdate.UPDATE_NOT_REQUESTED));
        }
    }
}
