/*
 * Keeps one reusable five-byte record header. The constructor writes the content type and protocol
 * version from TlsRecordEncryptor once, and encodeHeader rewrites only the two length bytes before
 * each use.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Encodes and decodes TLSCiphertext record headers.
 */
public class RecordHeader {

    /**
     * The length of the header.
     */
    static final int HEADER_LENGTH = 5;

    /**
     * The offset of the length from the start of the header.
     */
    static final int LENGTH_OFFSET = 3;

    /**
     * ByteBuffer to hold the header.
     */
    final ByteBuffer buffer;

    /**
     * Create a TLSCiphertext record header generator.
     */
    public RecordHeader() {
        buffer = ByteBuffer.allocate(HEADER_LENGTH);
        buffer.put((byte) TlsRecordEncryptor.APPLICATION_CONTENT_TYPE.getCode());
        buffer.putShort((short) TlsRecordEncryptor.TLS_VERSION.getCode());
    }

    /**
     * Returns a ByteBuffer containing a TLSCiphertext header and specified length.
     * <p>
     * This method returns the same ByteBuffer object each time, changing
     * the content each time it is to be used to save on allocations. Callers should use this object straight away
     * and only once.
     * @param ciphertextLength The length of the ciphertext.
     * @return A ByteBuffer containing the header and specified length data. The
     * buffer will be pre-flipped.
     */
    public ByteBuffer encodeHeader(int ciphertextLength) {
        // Bytes 0 to 2 hold the type and version, and the length goes big-endian into bytes 3 and
        // 4; the short cast keeps only its low 16 bits. Example: 300 is written as 0x01 0x2C.
        buffer.position(LENGTH_OFFSET);
        buffer.putShort((short) ciphertextLength);
        // putShort left the position at 5, so flip sets the limit to 5 and the position to 0.
        buffer.flip();
        return buffer;
    }
}
