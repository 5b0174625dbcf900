/*
 * Switches record decryption to the negotiated keys when the client's ChangeCipherSpec arrives.
 */
package com.rsa.sslj.handshake;

public class RecvChangeCipherSpecTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.2 Server RecvChangeCipherSpecTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        ClientHelloContext ctx = (ClientHelloContext) context
                .getHandshakeListener();
        // switch the read side of the record layer to the negotiated cipher
        layer.setReadCipher(context.getCipherSuite(), ctx.getClientWriteKey(), ctx.getClientIv(),
                ctx.getClientMacKey(), ctx.getTruncatedHmac() != null);
    }
}
