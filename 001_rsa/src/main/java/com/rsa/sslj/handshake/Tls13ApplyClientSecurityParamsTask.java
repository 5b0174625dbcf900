/*
 * Builds cipher states from TLS 1.3 key material and installs them on the record layer. One helper
 * serves both directions and both peers, chosen by the write flag. The key bytes become a
 * FlushableSecretKey named for the suite's cipher base name, and the cipher comes from the SSL
 * context's JCE provider.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.FlushableSecretKey;

/**
 * Applies the client write key and IV last derived into the state: the server reads with them,
 * the client writes with them. Subclasses derive the keys first.
 */
public abstract class Tls13ApplyClientSecurityParamsTask extends HandshakeAdapter {

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        applyClientKeys(context, recordLayer, sslContext);
    }

    static void applyClientKeys(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
        // Client keys are write keys only on the client: with isServer false, write is true and an
        // encryptor is set. On the server the same keys become the decryptor.
        applyKeys(context, recordLayer, sslContext, c.getClientWriteKey(), c.getClientWriteIv(),
                !c.isServer());
    }

    /**
     * Switches the write side (or the read side) to the key and IV.
     */
    static void applyKeys(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext,
            byte[] secret, byte[] iv, boolean write) {
        CipherSuite suite = context.getCipherSuite();
        FlushableSecretKey key = new FlushableSecretKey(secret, suite.getCipherBaseName());
        if (write) {
            recordLayer.setWriteState(CipherHelper.createEncryptor(HandshakeUtil.getJceProvider(sslContext), suite, key,
                    iv));
        } else {
            recordLayer.setReadState(CipherHelper.createDecryptor(HandshakeUtil.getJceProvider(sslContext), suite, key,
                    iv));
        }
    }
}
