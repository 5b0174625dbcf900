/*
 * Reads and writes the unsigned integers and length-prefixed byte vectors of the TLS wire format
 * on ByteBuffers, and offers two big-endian readers that work on byte arrays at an index. Writers
 * reject a value or length too large for its field with an ILLEGAL_PARAMETER alert before writing
 * anything.
 */
package com.rsa.jsse.engine.util;

import com.rsa.sslj.handshake.AlertDescription;
import com.rsa.sslj.handshake.AlertException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class TlsCodec {

    private TlsCodec() { }

    public static int readUint24(ByteBuffer buffer) {
        // Reads two bytes then one, with the short in the buffer's byte order: bytes 01 02 03 give
        // (0x0102 << 8) | 0x03 = 66051. The masks keep the sign of Java bytes and shorts out of
        // the result.
        return ((buffer.getShort() & 0xFFFF) << 8) | (buffer.get() & 0xFF);
    }

    public static int readUint16(ByteBuffer buffer) {
        return (buffer.getShort() & 0xFFFF);
    }

    public static int readUint8(ByteBuffer buffer) {
        return (buffer.get() & 0xFF);
    }

    /**
     * Each vector reader takes a length prefix, then that many bytes; if fewer remain, get throws
     * BufferUnderflowException after the prefix has already been consumed.
     */
    public static byte[] readVector8(ByteBuffer buffer) {
        int length = readUint8(buffer);
        byte[] array = new byte[length];
        buffer.get(array);
        return array;
    }

    public static byte[] readVector16(ByteBuffer buffer) {
        int length = readUint16(buffer);
        byte[] array = new byte[length];
        buffer.get(array);
        return array;
    }

    public static byte[] readVector24(ByteBuffer buffer) {
        int length = readUint24(buffer);
        byte[] array = new byte[length];
        buffer.get(array);
        return array;
    }

    public static void writeUint24(ByteBuffer buffer, int value) {
        // The bound 2^24 - 1 = 16777215 is compared as a double; the top 16 bits go out as a
        // short, then the low byte.
        if (value > Math.pow(2, 24) - 1) {
            throw new AlertException("int value more than 3 bytes, " + value, AlertDescription.ILLEGAL_PARAMETER);
        }
        buffer.putShort((short) (value >>> 8));
        buffer.put((byte) value);
    }

    public static void writeUint16(ByteBuffer buffer, int value) {
        if (value > 0xFFFF) {
            throw new AlertException("int value greater than two bytes, " + value, AlertDescription.ILLEGAL_PARAMETER);
        }
        buffer.putShort((short) value);
    }

    public static void writeUint8(ByteBuffer buffer, int value) {
        if (value > 0xFF) {
            throw new AlertException("int value greater than one byte, " + value, AlertDescription.ILLEGAL_PARAMETER);
        }
        buffer.put((byte) value);
    }

    /**
     * A null array is written as an empty vector, one zero length byte; the 16- and 24-bit writers
     * likewise write two or three zero bytes.
     */
    public static void writeVector8(ByteBuffer buffer, byte[] data) {
        if (data == null) {
            buffer.put((byte) 0);
        } else if (data.length > 0xFF) {
            throw new AlertException("length of array greater than 1 byte, " + data.length, AlertDescription.ILLEGAL_PARAMETER);
        } else {
            buffer.put((byte) data.length);
            buffer.put(data);
        }
    }

    public static void writeVector16(ByteBuffer buffer, byte[] data) {
        if (data == null) {
            buffer.put((byte) 0);
            buffer.put((byte) 0);
        } else {
            writeUint16(buffer, data.length);
            buffer.put(data);
        }
    }

    public static void writeVector24(ByteBuffer buffer, byte[] data) {
        if (data == null) {
            writeUint24(buffer, 0);
        } else {
            writeUint24(buffer, data.length);
            buffer.put(data);
        }
    }

    public static int readUint24At(byte[] array, int index) {
        return  ((array[index] & 0xFF) << 16) |
                ((array[index + 1] & 0xFF) << 8) |
                (array[index + 2] & 0xFF);
    }

    public static int readUint16At(byte[] array, int index) {
        return  ((array[index] & 0xFF) << 8) |
                (array[index + 1] & 0xFF);
    }

    /**
     * Characters outside US-ASCII become the charset's replacement byte, '?', instead of throwing.
     */
    public static byte[] asciiBytes(String data) {
        return data.getBytes(StandardCharsets.US_ASCII);
    }

}
