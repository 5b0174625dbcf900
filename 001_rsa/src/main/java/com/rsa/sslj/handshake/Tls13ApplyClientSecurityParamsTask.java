package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.TripleDesKey;

/**
 * Applies the client write key and IV last derived into the state: the server reads with them,
 * the client writes with them. Subclasses derive the keys first.
 */
public abstract class Tls13ApplyClientSecurityParamsTask extends HandshakeAdapter {

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        HandshakeContext2 c = (HandshakeContext2) context.getHandshakeListener();
        CipherSuite suite = context.getCipherSuite();
        // The client write key and IV are kept in the serverAppTrafficSecret and exporterSecret
        // slots.
        TripleDesKey key = new TripleDesKey(c.getServerAppTrafficSecret(), suite.getCipherBaseName());
        if (c.isServer()) {
            recordLayer.setReadState(CipherHelper.createDecryptor(HandshakeUtil.getJceProvider(sslContext), suite, key,
                    c.getExporterSecret()));
        } else {
            recordLayer.setWriteState(CipherHelper.createEncryptor(HandshakeUtil.getJceProvider(sslContext), suite, key,
                    c.getExporterSecret()));
        }
    }
}
