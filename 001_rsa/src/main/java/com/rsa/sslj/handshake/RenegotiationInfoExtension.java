package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;

/**
 * Holds the renegotiated connection bytes, set either from a local value for sending or by
 * decoding a received body.
 */
public final class RenegotiationInfoExtension extends ExtensionBase {
    
    /** The data of the decoded extension. */
    private byte[] renegotiatedConnection;


    /**
     * Creates an uninitialized instance that will be filled in upon receiving
     * a handshake message.
     */
    public RenegotiationInfoExtension() {
        super(TlsExtensionType.RENEGOTIATION_INFO);
    }

    /**
     * Creates an instance that is initialized in order to insert into a handshake
     * message.
     *
     * @param renegotiatedConnection
     *        The connection data
     */
    public RenegotiationInfoExtension(byte[] renegotiatedConnection) {
        super(TlsExtensionType.RENEGOTIATION_INFO);

        if (renegotiatedConnection == null) {
            throw new IllegalArgumentException("renegotiatedConnection is null");
        }
        
        // Cloned so later changes to the caller's array do not alter what getData returns.
        this.renegotiatedConnection = renegotiatedConnection.clone();

        // Layout is a 2-byte type code, a 2-byte body length, a 1-byte vector length, then the
        // bytes. 12 bytes of data give 17 bytes in total, with a body length of 13.
        ByteBuffer b = ByteBuffer.allocate(5 + renegotiatedConnection.length);
        TlsCodec.writeUint16(b, getExtensionType().getCode());
        TlsCodec.writeUint16(b, 1 + renegotiatedConnection.length);
        // The vector length is a single byte, so the data must be 255 bytes or fewer.
        b.put((byte) renegotiatedConnection.length);
        b.put(renegotiatedConnection);

        this.data = b.array();
    }

    /**
     * Gets the connection data.
     *
     * @return the connection data
     */
    public byte[] getData() {
        return renegotiatedConnection;
    }

    @Override
    public void decode(byte[] buf) {
        if (buf.length < 1) {
            throw new AlertException("Received empty renegotiation_info extension", AlertDescription.ILLEGAL_PARAMETER);
        }

        // The first byte is the vector length and any bytes past the vector are ignored. An empty
        // body or a length running past the end raises an alert.
        int vectorLength = buf[0] & 0xFF;

        if (vectorLength > buf.length - 1) {
            throw new AlertException("Received renegotiation_info extension with invalid encoding", AlertDescription.ILLEGAL_PARAMETER);
        }

        this.renegotiatedConnection = new byte[vectorLength];
        System.arraycopy(buf, 1, this.renegotiatedConnection, 0, vectorLength);
    }

    @Override
    public boolean acceptMessage(HandshakeType messageType) {
        // Accepted only in TLS 1.2 hellos. Every other version rejects it.
        if (version == ProtocolVersion.TLS_1_2) {
            return messageType == HandshakeType.CLIENT_HELLO ||
                messageType == HandshakeType.SERVER_HELLO;
        }
        
        return false;
    }
}
