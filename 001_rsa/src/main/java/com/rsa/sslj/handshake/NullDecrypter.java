/*
 * Passes records through unchanged. decryptRecord copies the fragment's remaining bytes into
 * plainText and returns how many were copied.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public final class NullDecrypter extends AbstractRecordDecrypter {

    @Override
    protected int decryptRecord(TlsRecord fragment, ByteBuffer plainText) {
        int oldPos = plainText.position();
        plainText.put(fragment.getBuffer());

        return plainText.position() - oldPos;
    }

    @Override
    public void flush() {

    }

}
