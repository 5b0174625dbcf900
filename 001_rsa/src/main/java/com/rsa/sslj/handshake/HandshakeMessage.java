/*
 * Base for handshake messages. It supplies the 4-byte header, made of one type byte and a 24-bit
 * body length, and keeps the body length that header reading, header writing and buffer sizing
 * share. Sending subclasses set the body length in their constructors before write calls
 * writeHeader. Receiving subclasses call readHeader first in read, and it takes the length from
 * the wire only when none has been set. newBuffer sizes its buffer from the same value, so the
 * length must be known before it is called.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;

/**
 * The HandshakeMessage superclass represents a handshake message. Message by
 * handshake implementation is then frozen in a concrete implementation of this
 * class.
 */
public abstract class HandshakeMessage implements RecordMessage {

    /**
     * Length of handshake message header.
     */
    protected static final int HEADER_LENGTH = 4;

    /*
     * length of body of this handshake message
     */
    private int bodyLength;

    // Returns the record content type of handshake messages.
    @Override
    public int getContentType() {
        // Every handshake message reports the handshake record content type, whatever its
        // subclass.
        return ContentType.HANDSHAKE.getCode();
    }

    @Override
    public int getBodyLength() {
        return bodyLength;
    }

    /**
     * On parsing the handshake header, the size of the incoming body is
     * determined. Setting the size of the body determines the size of the input
     * buffer that is created to read the body.
     *
     * @param length
     *            the length of the body that follows the handshake header in
     *            the network byte stream (plain text at this end).
     */
    protected void setBodyLength(int length) {
        // A nonzero value also stops readHeader from replacing the length with the one on the
        // wire.
        bodyLength = length;
    }

    /**
     * Returns the type of the handshake message as a byte.
     */
    public int getHandshakeTypeValue() {
        // Returns the code of the subclass's HandshakeType, which writeHeader casts to one byte.
        return getHandshakeType().getCode();
    }

    public abstract HandshakeType getHandshakeType();

    /**
     * When receiving a handshake message, 4 bytes of header are read to
     * determine the type of message.
     *
     * @param input
     *            buffer containing the incoming record - header is discarded -
     *            only body of record is returned to read in.
     */
    protected void readHeader(ByteBuffer input) {
        // Discards one byte - message type - already established.
        input.get();
        // The 24-bit length allows bodies from 0 to 16777215 bytes.
        int len = TlsCodec.readUint24(input);

        // set body length from the header only if none has been set yet.
        if (getBodyLength() == 0) {
            // Example: a new instance reading the header bytes 0x0B 0x00 0x01 0x2C gets a body
            // length of 300. An instance that already holds a nonzero length keeps it.
            setBodyLength(len);
        }
    }

    /**
     * writes header to the output network buffer.
     *
     * @param dst
     */
    protected void writeHeader(ByteBuffer dst) {
        // store handshake type
        dst.put((byte) getHandshakeTypeValue());

        // write 3 byte length field
        TlsCodec.writeUint24(dst, getBodyLength());

    }

    /**
     * creates a ByteBuffer to hold it's content (either plain text or
     * ciphertext).
     *
     * @return buffer for handshake message content.
     */
    public ByteBuffer newBuffer() {
        // Example: a body length of 300 gives a 304-byte buffer.
        return ByteBuffer.allocate(HEADER_LENGTH + getBodyLength());
    }

    /*
     * Prints out a debug log message (assuming debug is turned on).
     */
    public abstract void logMessage(boolean inbound);
}
