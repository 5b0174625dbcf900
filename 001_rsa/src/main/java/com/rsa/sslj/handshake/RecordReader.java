/*
 * Parses the header of one TLS record held in a buffer and hands the record's fragment to a
 * RecordDecrypter. The constructor reads the type, version and length. process maps the type to a
 * ContentType, wraps a view of the fragment in a TlsRecord and decrypts it into the caller's
 * buffer. The engine then advances its source by getTotalLength on its own.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Reads one TLS record from the engine's source buffer and runs the read state on it. The source
 * position is never moved: the header is read with absolute gets and the read state gets a
 * duplicate cut to the fragment, so the engine decides itself when to step past the record.
 */
public final class RecordReader {
    /**
     * Used when the type byte names no known content type, which is what arrives when the peer is
     * not speaking TLS at all.
     */
    private static final String UNRECOGNIZED_MESSAGE = "Unrecognized SSL message, plaintext connection?";

    private final ByteBuffer src;
    private final int type;
    private final int version;
    private final int fragmentLength;
    private TlsRecord payload;

    /**
     * Parses the 5-byte header at the buffer's position. The caller has checked that the whole
     * record is present.
     *
     * @param src the buffer holding the record at its position.
     */
    public RecordReader(ByteBuffer src) {
        this.src = src;
        // Absolute reads from this index leave the caller's position where it is.
        int start = src.position();
        type = src.get(start) & 0xff;
        // The masks make the shorts unsigned, so a length field of 0xFFFF reads as 65535 rather
        // than -1.
        version = src.getShort(start + 1) & 0xffff;
        fragmentLength = src.getShort(start + RecordHeader.LENGTH_OFFSET) & 0xffff;
    }

    /**
     * @return the header and fragment bytes from the source position to the end of the record.
     */
    public int getLength() {
        return RecordHeader.HEADER_LENGTH + fragmentLength;
    }

    /**
     * @return the 16-bit protocol version of the record header.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Decrypts the fragment into the output buffer with the given read state.
     *
     * @param readState the record decrypter.
     * @param out the buffer for the plaintext.
     * @return the number of plaintext bytes.
     */
    public int process(RecordDecrypter readState, ByteBuffer out) {
        ContentType contentType;
        try {
            // An unknown type code makes fromCode throw. The catch turns that into an
            // unexpected_message alert.
            contentType = ContentType.fromCode(type);
        } catch (EngineRuntimeException e) {
            throw new AlertException(UNRECOGNIZED_MESSAGE, AlertDescription.UNEXPECTED_MESSAGE);
        }

        // A duplicate shares the bytes but has its own position and limit, so narrowing it leaves
        // src untouched.
        ByteBuffer fragment = src.duplicate();
        int start = src.position() + RecordHeader.HEADER_LENGTH;
        // With src at 0 and a 100-byte fragment, the view spans bytes 5 to 105: only the fragment,
        // with no header.
        fragment.limit(start + fragmentLength);
        fragment.position(start);
        payload = new TlsRecord(contentType, fragment);
        // The record is kept in payload before decrypting, so getPayload can return it after
        // decrypt has run.
        return readState.decrypt(payload, out);
    }

    /**
     * @return the record last processed. A TLS 1.3 decrypter may have changed its type to the inner
     *         content type.
     */
    public TlsRecord getPayload() {
        return payload;
    }

    /**
     * @return the number of bytes the record takes in the source: header plus fragment.
     */
    public int getTotalLength() {
        // For a 100-byte fragment, the record takes 105 bytes of the source.
        return RecordHeader.HEADER_LENGTH + fragmentLength;
    }
}
