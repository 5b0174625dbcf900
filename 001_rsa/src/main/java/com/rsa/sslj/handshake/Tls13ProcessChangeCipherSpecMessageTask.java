/*
 * Reads one received ChangeCipherSpec record under TLS 1.3, logs it and accepts it only while a
 * handshake is running; it never changes keys. The caller decides handshakeActive when it builds
 * the task.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Handles a ChangeCipherSpec record under TLS 1.3. While a handshake runs it is checked and then
 * dropped; at any other time it is an unexpected message.
 */
public class Tls13ProcessChangeCipherSpecMessageTask extends HandshakeAdapter {

    private final ByteBuffer input;
    private final boolean handshakeActive;

    public Tls13ProcessChangeCipherSpecMessageTask(ByteBuffer input, boolean handshakeActive) {
        this.input = input;
        this.handshakeActive = handshakeActive;
    }

    @Override
    public String getName() {
        return "TLS 1.3 ProcessChangeCipherSpecMessageTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        ChangeCipherSpecMessage message = new ChangeCipherSpecMessage();
        // A record other than the single byte 1 raises alert 47 here.
        message.read(this.input);
        message.logMessage(true);
        // Parsing and logging come first, so a malformed record fails inside read even when no
        // handshake is active.
        if (!this.handshakeActive) {
            HandshakeUtil.throwUnexpectedMessage(ContentType.CHANGE_CIPHER_SPEC.getCode());
        }
    }
}
