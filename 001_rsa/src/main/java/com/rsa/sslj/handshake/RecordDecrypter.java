/*
 * Read side of the record layer: record decryption and maximum fragment size.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public interface RecordDecrypter extends ConnectionState, Flushable {
    int decrypt(TlsRecord record, ByteBuffer buffer);

    void setMaxFragment(final int maxFragment);
}
