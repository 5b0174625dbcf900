/*
 * Queues a ChangeCipherSpec record and switches writing to this side's keys through HandshakeUtil;
 * the listener must be a HandshakeState.
 */
package com.rsa.sslj.handshake;

/**
 * Sends the change cipher spec message.
 *
 */
public class SendChangeCipherSpecTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.2 Client SendChangeCipherSpecMessageTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {
        HandshakeUtil.sendChangeCipherSpec(
                (HandshakeState) hc.getHandshakeListener(), hc, recordLayer); 
    }

}
