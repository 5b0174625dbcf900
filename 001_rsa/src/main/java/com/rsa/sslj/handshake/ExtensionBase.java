/*
 * Shares type handling and the encoding buffer for hello extensions. Subclasses build the encoding
 * with writeHeader, filling the body from offset 4, or with setData. getBytes and writeBuffer give
 * out exactly that array.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Base class of the hello extensions. data holds the full encoding (2-byte type, 2-byte body
 * length, body), or null while nothing has been encoded. version is the protocol version that
 * acceptMessage checks; it starts as TLS 1.2 and is set with setVersion.
 */
public abstract class ExtensionBase implements TlsExtension {

    private final TlsExtensionType type;

    protected byte[] data;

    protected ProtocolVersion version = ProtocolVersion.TLS_1_2;

    protected ExtensionBase(TlsExtensionType type) {
        this.type = type;
    }

    @Override
    public TlsExtensionType getExtensionType() {
        return type;
    }

    /**
     * Sets the protocol version whose rules acceptMessage applies.
     */
    @Override
    public void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    /**
     * Allocates data for a body of the given length, writes the type and the body length, and
     * returns the offset of the body (4).
     */
    protected int writeHeader(int bodyLength) {
        // Example: type code 0x000a and a body of 6 give a 10-byte array that starts 00 0a 00 06.
        // Only the low 16 bits of bodyLength are written, so a body must stay within 0..65535.
        data = new byte[4 + bodyLength];
        int code = type.getCode();
        data[0] = (byte) (code >> 8);
        data[1] = (byte) code;
        data[2] = (byte) (bodyLength >> 8);
        data[3] = (byte) bodyLength;
        return 4;
    }

    /**
     * Stores a copy of the full encoding, so shared constant arrays are never written through.
     */
    protected void setData(byte[] d) {
        data = d == null ? null : d.clone();
    }

    @Override
    public byte[] getBytes() {
        // Returns the internal array, not a copy, and may return null.
        return data;
    }

    /**
     * Returns the encoded size, or -1 when nothing has been encoded.
     */
    @Override
    public int getEncodedLength() {
        return data == null ? -1 : data.length;
    }

    @Override
    public void writeBuffer(ByteBuffer buffer) {
        // Needs an encoding; with data null, buffer.put throws NullPointerException.
        // encodeExtensions checks getEncodedLength first.
        buffer.put(data);
    }

    /**
     * Called by extensions that only a client may write.
     */
    protected void rejectOnServer() {
        throw new AlertException("The " + type.getName() + " extension may not be sent by a server",
                AlertDescription.INTERNAL_ERROR);
    }
}
