/*
 * Encodes and decodes the empty HelloRequest. read consumes only the header, and write forces a
 * zero body length before writing it.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * Implements the HelloRequest handshake message (RFC 5246 section 7.4.1.1). Its body is empty.
 */
public class HelloRequest extends HandshakeMessage {

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.HELLO_REQUEST;
    }

    @Override
    public void read(ByteBuffer bb) {
        readHeader(bb);
        logMessage(true);
    }

    @Override
    public void write(ByteBuffer dst) {
        // Set on every write so the header always declares an empty body, whatever value was set
        // before.
        setBodyLength(0);
        writeHeader(dst);
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            Debug.println((inbound ? "***READ " : "***WRITE ") + "HelloRequest");
        }
    }
}
