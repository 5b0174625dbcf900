package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public interface TlsExtension extends ConnectionState, Flushable {
    int encode(TlsRecord record, ByteBuffer buffer);

    void setMode(final int mode);
}
