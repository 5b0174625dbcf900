/*
 * Collects the contents of appended ByteBuffers in one heap buffer and returns them as a byte
 * array; toByteArray leaves the write position where it was so appends can continue, and reset
 * discards everything.
 */
package com.rsa.jsse.engine.util;

import java.nio.ByteBuffer;

/**
 * Byte buffer that doubles its capacity as needed when data is appended.
 */
public class GrowableBuffer {

    private ByteBuffer buffer;
    private static final int INITIAL_CAPACITY = 5000;

    public GrowableBuffer() {
        this.buffer = ByteBuffer.allocate(INITIAL_CAPACITY);
    }

    public void append(ByteBuffer b) {
        if (b.remaining() > buffer.remaining()) {
            // Grows to the smallest power-of-two multiple of the old capacity that fits: with
            // capacity 5000, 4000 bytes written and 3000 incoming, the need is 7000, so 10000 is
            // chosen.
            int newSize = b.remaining() + buffer.position();
            int currentCapacity = buffer.capacity() * 2;
            while (currentCapacity < newSize) {
                currentCapacity *= 2;
            }

            ByteBuffer newBuffer = ByteBuffer.allocate(currentCapacity);
            buffer.flip();
            newBuffer.put(buffer);
            buffer = newBuffer;
        }
        buffer.put(b);
    }

    public byte[] toByteArray() {
        buffer.flip();
        byte[] b = new byte[buffer.limit()];
        buffer.get(b);
        buffer.limit(buffer.capacity());
        return b;
    }

    public void reset() {
        buffer.clear();
    }
}
