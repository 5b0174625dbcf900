/*
 * Exposes a SocketEngineDriver as an InputStream, passing bulk reads, available and close straight
 * to it.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream view of an SocketEngineDriver: read, available and close all go to the socket.
 */
public final class RecordInputStream extends InputStream {

    private final SocketEngineDriver sock;
    private final byte one[] = new byte[1];

    public RecordInputStream(SocketEngineDriver sock) {
        this.sock = sock;
    }

    @Override
    public void close() throws IOException {
        sock.close();
    }

    @Override
    public int read(byte[] bytes, int start, int len) throws IOException {
        return sock.read(bytes, start, len);
    }

    @Override
    public synchronized int read() throws IOException {
        // Reads through the shared one-byte array, hence synchronized. A result of 0 or less is
        // reported as -1, otherwise the byte is returned as 0 to 255.
        return (read(one) <= 0) ? -1 : (one[0] & 0xFF);
    }

    @Override
    public int available() throws IOException {
        return sock.available();
    }

}
