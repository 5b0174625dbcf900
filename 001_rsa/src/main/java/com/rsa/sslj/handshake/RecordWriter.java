/*
 * Builds one outgoing TLS record in place. Room is left for the 5-byte header, the write state
 * encrypts the source data straight after it, and then the header is filled in with absolute puts.
 * The type, version and length are taken from the finished record. The output buffer is owned by
 * the TlsRecord made in the constructor.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Writes one TLS record, the 5-byte header followed by the fragment protected by the write state,
 * at the output buffer's position.
 */
public final class RecordWriter {
    private final ContentType type;
    private final TlsRecord payload;

    /**
     * @param type the content type of the data to write.
     * @param out the buffer that receives the record at its position.
     */
    public RecordWriter(ContentType type, ByteBuffer out) {
        this.type = type;
        this.payload = new TlsRecord(type, out);
    }

    /**
     * Protects as much of the source buffers as fits one record and writes the record.
     *
     * @param srcs the source buffers.
     * @param off the first buffer to read.
     * @param len the number of buffers to read.
     * @param writeState the record encrypter.
     * @return the length of the protected fragment.
     */
    public int writeBuffers(ByteBuffer[] srcs, int off, int len, RecordEncrypter writeState) {
        // This is the out buffer given to the constructor, reached through the record.
        ByteBuffer out = payload.getBuffer();
        int start = out.position();
        // The header cannot be written yet, because the fragment length is only known after
        // encryption. It is skipped so that the encrypter writes the fragment right after it.
        out.position(start + RecordHeader.HEADER_LENGTH);

        // The encrypter advances out past the fragment and returns the fragment's length.
        int length = writeState.encrypt(type, srcs, off, len, payload);

        // The type is read back from the record, since TLS 1.3 sends every record as
        // application data.
        out.put(start, (byte) payload.getContentType().getCode());
        out.putShort(start + 1, (short) payload.getProtocolVersion().getCode());
        // Absolute puts leave the position after the fragment, ready for the next record. With
        // start 10 and a 100-byte fragment, the header is at 10 to 14 and the fragment at 15 to
        // 114.
        out.putShort(start + RecordHeader.LENGTH_OFFSET, (short) length);
        return length;
    }

    /**
     * Protects as much of the source buffer as fits one record and writes the record.
     *
     * @param src the source buffer.
     * @param writeState the record encrypter.
     * @return the length of the protected fragment.
     */
    public int write(ByteBuffer src, RecordEncrypter writeState) {
        // A single buffer is treated as a one-element array, so both entry points share one path.
        return writeBuffers(new ByteBuffer[] { src }, 0, 1, writeState);
    }

    /**
     * @return the record written; its buffer is the output buffer.
     */
    public TlsRecord getPayload() {
        return payload;
    }
}
