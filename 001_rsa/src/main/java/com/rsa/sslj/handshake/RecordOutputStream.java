/*
 * Exposes a SocketEngineDriver as an OutputStream, passing bulk writes and close straight to it.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream view of an SocketEngineDriver: writes and close go straight to the socket.
 */
public final class RecordOutputStream extends OutputStream {

    private final SocketEngineDriver sock;
    private final byte one[] = new byte[1];

    public RecordOutputStream(SocketEngineDriver sock) {
        this.sock = sock;
    }

    @Override
    public void close() throws IOException {
        sock.close();
    }

    @Override
    public void write(byte[] bytes, int start, int len) throws IOException {
        sock.write(bytes, start, len);
    }

    @Override
    public synchronized void write(int value) throws IOException {
        // Synchronized because the shared one-byte array is filled and then written. Only the low
        // 8 bits of value are kept.
        one[0] = (byte) value;
        write(one);
    }

}
