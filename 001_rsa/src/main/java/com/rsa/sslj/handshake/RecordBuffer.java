package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Interface for writing record data into a buffer.
 */
public interface RecordBuffer extends Flushable
{
    /**
     * Gets the remaining data in the buffer.
     *
     * @return the remaining data in the buffer as an <code>int</code>.
     */
    public abstract int remaining();

    /**
     * Gets the capacity size of the underlying buffer.
     *
     * @return the capacity of the buffer as an <code>int</code>.
     */
    public abstract int capacity();

    /**
     * Sets a range of the buffer by initial offset and length.
     *
     * @param dataOff initial offset of the range.
     * @param length length of the range.
     */
    public abstract void setRange(int dataOff, int length);

    /**
     * Kept apart from append, prepend and writeAt. Where each one places its data is left to the
     * implementing class.
     */
    public abstract void write(ByteBuffer data);

    public abstract void write(byte[] data, int off, int len);

    public abstract void append(ByteBuffer data);

    /**
     * Writes data into the buffer.
     *
     * @param data the data to be written to the buffer.
     * @param length the length to write from the given data.
     */
    public abstract void write(byte[] data, int length);

    public abstract void prepend(ByteBuffer buf);

    public abstract void append(byte[] data, int length);

    /**
     * The offset is a position in the underlying buffer. It is given directly, not through
     * setRange.
     */
    public abstract void writeAt(int offset, ByteBuffer data);
}
