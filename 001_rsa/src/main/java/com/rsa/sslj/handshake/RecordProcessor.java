package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * An interface to process TLS records.
 */
public interface RecordProcessor extends ConnectionState, Flushable
{
    /**
     * Decodes the next record in the given source buffer, using the supplied record.
     * 
     * @param recCopy the content type for the current message.
     * @param src a byte buffer to source a record from.
     * @param record a target record.
     * @return the number of bytes read.
     */
    public int decodeRecord(ContentType recCopy, ByteBuffer src, TlsRecord record);

    /**
     * Decodes the next record from the given list of source buffers, using the supplied record.
     * 
     * @param recCopy the content type for the current message.
     * @param src a byte buffer array to source a record from.
     * @param offset offset to start supplying byte buffers at.
     * @param length the number of byte buffers in the list to supply from.
     * @param record a target record.
     * @return the number of bytes read.
     */
    public int decodeRecords(ContentType recCopy, ByteBuffer[] src, int offset, int length, TlsRecord record);

    /**
     * Sets the maximum plain-text fragment size of a record.
     *
     * @param fragSize maximum fragment size for the plain text content of messages.
     */
    public void setMaxFragment(int fragSize);
}
