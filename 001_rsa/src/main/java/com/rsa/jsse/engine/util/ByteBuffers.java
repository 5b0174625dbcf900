/*
 * Helpers that work on a slice of a ByteBuffer array (the len buffers starting at index off) to
 * scatter or gather bytes, feed a RecordDigest, or drive a Cipher. Reading a buffer consumes its
 * bytes by advancing its position, and writing advances the target's position. The digest and
 * cipher helpers reach the backing arrays through array() and arrayOffset(), so they need
 * array-backed buffers, which allHaveArrays can check first.
 */
package com.rsa.jsse.engine.util;

import com.rsa.sslj.handshake.RecordDigest;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * Set of utility methods that help perform actions on Arrays of ByteBuffers.
 * The methods in this class operate on and process data in slices of these
 * arrays.
 */
public final class ByteBuffers {

    private ByteBuffers() {
    }

    /**
     * Returns whether any buffer in the given slice has bytes remaining.
     */
    public static boolean anyRemaining(ByteBuffer[] bbs, int off, int len) {
        for (int i = 0; i < len; ++i) {
            if (bbs[off + i].hasRemaining()) {
                return true;
            }
        }
        return false;
    }

    public static long totalRemaining(ByteBuffer bbs[], int off, int len) {
        long total = 0;
        for (int i = 0; i < len; ++i) {
            total += bbs[off + i].remaining();
        }
        return total;
    }

    public static boolean allHaveArrays(ByteBuffer[] bbs, int off, int len) {
        for (int i = 0; i < len; ++i) {
            if (!bbs[off + i].hasArray()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the total free space before copying, so an overflow is reported with nothing written.
     * Each output gets at most its remaining space: the input limit is lowered for that one put
     * and then restored. For example, 10 input bytes into outputs with 4 and 8 free puts 4 bytes,
     * then 6. Returns the number of bytes moved.
     */
    public static int fillBuffers(ByteBuffer input, ByteBuffer[] output, int off, int len) {
        int rem = input.remaining();
        if (totalRemaining(output, off, len) < rem) {
            throw new BufferOverflowException();
        }

        int savedLim = input.limit();
        while (input.hasRemaining()) {
            ByteBuffer obb = output[off++];
            if (obb.hasRemaining()) {
                if (input.remaining() > obb.remaining()) {
                    input.limit(input.position() + obb.remaining());
                }
                obb.put(input);
                input.limit(savedLim);
            }
        }
        return rem;
    }

    /**
     * Drains every input into output in order. If output runs out of room, put throws after the
     * earlier buffers were already copied. Returns the number of bytes written.
     */
    public static int getAll(ByteBuffer[] input, int off, int len, ByteBuffer output) {
        int outStart = output.position();
        while (len-- > 0) {
            output.put(input[off++]);
        }
        return (output.position() - outStart);
    }

    public static void updateDigest(RecordDigest tchs, ByteBuffer[] bbs, int off, int len) {
        while (len-- > 0) {
            ByteBuffer bb = bbs[off++];
            if (bb.hasRemaining()) {
                // Reads the backing array directly, so the buffer's position is left unchanged.
                tchs.write(bb.array(), (bb.arrayOffset() + bb.position()), bb.remaining());
            }
        }
    }

    public static void updateAll(Cipher c, ByteBuffer[] input, int off, int len, ByteBuffer output) throws ShortBufferException {
        while (len-- > 0) {
            ByteBuffers.update(c, input[off++], output);
        }
    }

    public static void update(Cipher c, ByteBuffer input, ByteBuffer output) throws ShortBufferException {
        if (input.hasRemaining()) {
            ByteBuffers.update(c, input.array(), input.arrayOffset() + input.position(), input.remaining(), output);
            // Marks the whole input as consumed, because the array-based call does not move the
            // buffer.
            input.position(input.limit());
        }
    }

    public static void update(Cipher c, byte[] input, int off, int len, ByteBuffer output) throws ShortBufferException {
        if (len > 0) {
            int written = c.update(input, off, len, output.array(), output.arrayOffset() + output.position());
            // Advances by the count the cipher actually produced, which can differ from len when
            // it holds back a partial block.
            output.position(output.position() + written);
        }
    }

    public static void finish(Cipher c, ByteBuffer input, ByteBuffer output) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {

        int written = c.doFinal(input.array(), input.arrayOffset() + input.position(), input.remaining(), output
                .array(), output.arrayOffset() + output.position());
        output.position(output.position() + written);
        input.position(input.limit());
    }

    public static void finish(Cipher c, ByteBuffer input) throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {

        // Passes no new input: the cipher writes whatever it still holds into this buffer's array
        // at its position, and the position then moves past those bytes.
        int written = c.doFinal(input.array(), input.arrayOffset() + input.position());
        input.position(input.position() + written);
    }

}
