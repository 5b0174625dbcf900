package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * A TLS record: its content type and the buffer holding its data.
 */
public class TlsRecord
{
    /** The default protocol version of a record. */
    public static final ProtocolVersion DEFAULT_VERSION = ProtocolVersion.TLS_1_2;

    /** The reported content type of the record. */
    protected ContentType contentType;

    /** The buffer containing the record. */
    protected ByteBuffer buffer;

    /**
     * Creates a record backed by the given buffer.
     *
     * @param buffer the buffer holding the record data.
     * @throws IllegalArgumentException if the buffer is <code>null</code>.
     */
    public TlsRecord(ByteBuffer buffer)
    {
        super();

        // Only the buffer is required here. The content type stays null, so every is* check
        // returns false until setContentType is called.
        if (buffer == null)
        {
            throw new IllegalArgumentException();
        }

        this.buffer = buffer;
    }

    /**
     * Creates a record of the given content type backed by the given buffer.
     *
     * @param cType the content type.
     * @param buffer the buffer holding the record data.
     * @throws IllegalArgumentException if either argument is <code>null</code>.
     */
    public TlsRecord(ContentType cType, ByteBuffer buffer)
    {
        // The buffer is checked first, so a null buffer is reported even when the type is also
        // null.
        this(buffer);

        if (cType == null)
        {
            throw new IllegalArgumentException();
        }

        contentType = cType;
    }

    public ContentType getContentType()
    {
        return contentType;
    }

    /**
     * Unlike the constructor, this accepts null.
     */
    public void setContentType(ContentType contentType)
    {
        this.contentType = contentType;
    }

    public boolean isApplicationData()
    {
        return contentType == ContentType.APPLICATION_DATA;
    }

    public boolean isHandshake()
    {
        return contentType == ContentType.HANDSHAKE;
    }

    public boolean isAlert()
    {
        return contentType == ContentType.ALERT;
    }
    
    public boolean isChangeCipherSpec()
    {
        return contentType == ContentType.CHANGE_CIPHER_SPEC;
    }

    /**
     * Always returns TLS_1_2, whatever the record holds.
     */
    public ProtocolVersion getProtocolVersion()
    {
        return DEFAULT_VERSION;
    }

    /**
     * Acquires the buffer of the record.
     *
     * @return a byte buffer containing the contents of the TLS record.
     */
    public ByteBuffer getBuffer()
    {
        return buffer;
    }
}
