/*
 * Contract for computing a record MAC incrementally. start feeds the per-record header, the write
 * methods add the data, and append or verify end the record by emitting or checking the MAC.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * The MAC of a TLS record, fed through the write methods.
 */
public interface RecordDigest extends Flushable
{
    /**
     * Gets the internal block length of the hash.
     *
     * @return the block length in bytes.
     */
    public abstract int getBlockLength();

    /**
     * Gets the length of the MAC a record carries.
     *
     * @return the MAC length in bytes.
     */
    public abstract int getMacLength();

    /**
     * Starts the MAC of a record.
     *
     * @param contentType the record's content type.
     * @param length the length of the record's data.
     */
    public abstract void start(int contentType, int length);

    /**
     * Kept apart from append, prepend and writeAt. Where each one places its data is left to the
     * implementing class.
     */
    public abstract void write(ByteBuffer data);

    public abstract void write(byte[] data, int off, int len);

    /**
     * In RecordMac, this ends the record and puts the MAC into the buffer.
     */
    public abstract void append(ByteBuffer data);

    /**
     * Writes data into the buffer.
     *
     * @param data the data to be written to the buffer.
     * @param length the length to write from the given data.
     */
    public abstract void write(byte[] data, int length);

    public abstract void prepend(ByteBuffer buf);

    /**
     * In RecordMac, this ends the record and compares the result against the MAC at the offset,
     * throwing a bad_record_mac alert on mismatch.
     */
    public abstract void verify(byte[] data, int offset);

    /**
     * The offset is a position in the underlying buffer. It is given directly, not through
     * start.
     */
    public abstract void writeAt(int offset, ByteBuffer data);
}
