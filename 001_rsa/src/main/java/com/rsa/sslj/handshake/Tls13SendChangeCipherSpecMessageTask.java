/*
 * When middlebox compatibility is enabled, hands a ChangeCipherSpec record to
 * HandshakeUtil.queueChangeCipherSpec. The server queue places this task between ServerHello and
 * the switch to handshake keys.
 */
package com.rsa.sslj.handshake;

/**
 * Sends the dummy ChangeCipherSpec record of TLS 1.3 middlebox compatibility mode. Keys and the
 * transcript are left as they are.
 */
public class Tls13SendChangeCipherSpecMessageTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 SendChangeCipherSpecMessageTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        // Without middlebox compatibility no record is sent.
        if (!SecurityProperties.isTls13Middlebox()) {
            return;
        }
        HandshakeUtil.queueChangeCipherSpec(recordLayer);
    }
}
