/*
 * Writes records without protection. encryptRecord sets dest's content type, copies the selected
 * buffers into dest and returns the count from ByteBuffers.getAll. It reports no overhead and has
 * nothing to clear.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteBuffers;

import java.nio.ByteBuffer;

public final class NullEncrypter extends AbstractRecordEncrypter {

    @Override
    protected int encryptRecord(ContentType type, ByteBuffer[] recordData,
            int s, int l, TlsRecord dest) {

        dest.setContentType(type);

        return ByteBuffers.getAll(recordData, s, l, dest.getBuffer());

    }

    @Override
    public int getOverhead() {
        return 0;
    }

    @Override
    public void flush() {

    }

}
