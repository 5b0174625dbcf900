/*
 * Represents the empty ServerHelloDone message, which is only a handshake header whose body length
 * is zero.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * Implements the ServerHelloDone handshake message contents of this handshake
 * message : none
 */
public class ServerHelloDone extends HandshakeMessage {

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.SERVER_HELLO_DONE;
    }

    @Override
    public void read(ByteBuffer bb) {
        readHeader(bb);
        logMessage(true);
    }

    @Override
    public void write(ByteBuffer dst) {
        // Forcing zero makes the header always declare an empty body, even on an instance whose
        // length was set by reading.
        setBodyLength(0);
        writeHeader(dst);
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {

            if (inbound) {
                Debug.println("***READ ServerHelloDone");
            } else {
                Debug.println("***WRITE ServerHelloDone");
            }

        }
    }
}
