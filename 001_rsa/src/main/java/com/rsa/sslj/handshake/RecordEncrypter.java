package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Protects outgoing TLS records: the write side of the record layer.
 */
public interface RecordEncrypter extends ConnectionState, Flushable
{
    /**
     * Encrypts the next record from the given source buffer into the supplied record.
     * 
     * @param type the content type for the current message.
     * @param src a byte buffer to source a record from.
     * @param record a target record.
     * @return the length of the protected fragment.
     */
    public int encrypt(ContentType type, ByteBuffer src, TlsRecord record);

    /**
     * Encrypts the next record from the given list of source buffers into the supplied record.
     * 
     * @param type the content type for the current message.
     * @param src a byte buffer array to source a record from.
     * @param offset offset to start supplying byte buffers at.
     * @param length the number of byte buffers in the list to supply from.
     * @param record a target record.
     * @return the length of the protected fragment.
     */
    public int encrypt(ContentType type, ByteBuffer[] src, int offset, int length, TlsRecord record);

    /**
     * Sets the maximum plain-text fragment size of a record.
     *
     * @param fragSize maximum fragment size for the plain text content of messages.
     */
    public void setMaxFragment(int fragSize);
}
