package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.TripleDesKey;

/**
 * Derives the server handshake traffic keys and applies them: the server writes with them, the
 * client reads with them.
 */
public class Tls13ApplyServerHandshakeSecurityParamsTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 ApplyServerHandshakeSecurityParamsTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        try {
            HandshakeContext2 c = (HandshakeContext2) context.getHandshakeListener();
            // The server handshake traffic secret is kept as the server Finished base key.
            c.setServerFinishedKey(Tls13KeySchedule.deriveServerTrafficKeys(context,
                    c.getClientTrafficSecret(),
                    c.getPskBinderKey(),
                    true));

            applyServerKeys(context, recordLayer, sslContext);
        } catch (Exception e) {
            throw new AlertException("Error applying security parameters", 47);
        }
    }

    /**
     * The server write key and IV are kept in the serverHandshakeTrafficSecret and
     * clientAppTrafficSecret slots.
     */
    static void applyServerKeys(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        HandshakeContext2 c = (HandshakeContext2) context.getHandshakeListener();
        CipherSuite suite = context.getCipherSuite();
        TripleDesKey key = new TripleDesKey(c.getServerHandshakeTrafficSecret(), suite.getCipherBaseName());
        if (c.isServer()) {
            recordLayer.setWriteState(CipherHelper.createEncryptor(HandshakeUtil.getJceProvider(sslContext), suite, key,
                    c.getClientAppTrafficSecret()));
        } else {
            recordLayer.setReadState(CipherHelper.createDecryptor(HandshakeUtil.getJceProvider(sslContext), suite, key,
                    c.getClientAppTrafficSecret()));
        }
    }
}
