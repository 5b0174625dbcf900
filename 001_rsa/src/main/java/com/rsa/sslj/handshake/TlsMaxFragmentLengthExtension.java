/*
 * Holds the max fragment length extension as a one-byte code from 1 to 4 that indexes a table of
 * sizes. The code is kept both in a field and in the last byte of the encoded data. Encoding
 * writes a fixed four-byte header followed by the code, and decoding validates the code and then
 * updates both copies.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public final class TlsMaxFragmentLengthExtension extends ExtensionBase {
    // extension type 1, data length 1, length code
    private static final byte[] defaultData = {0, 1, 0, 1, 0};
    private static final byte[] dataPrefix = {0, 1, 0, 1};
    /**
     * The index is the length code: code 1 gives 512 and code 4 gives 4096. Index 0 maps to 0,
     * which is what getMaxFragmentLength returns after the no-argument constructor.
     */
    private static final int[] fragmentLengths = {0, 512, 1024, 2048, 4096};
    
    private byte lengthCode;
    
    public TlsMaxFragmentLengthExtension() {
        super(TlsExtensionType.MAX_FRAGMENT_LENGTH);
        setData(defaultData);
    }
    
    public TlsMaxFragmentLengthExtension(int maxFragmentLength) {
        super(TlsExtensionType.MAX_FRAGMENT_LENGTH);
        setData(defaultData);
        if (maxFragmentLength < 1 || maxFragmentLength > 4) {
            throw new IllegalArgumentException("Using an illegal value to construct TLSMaxFragmentLengthExtension: " + maxFragmentLength);
        }
        data[4] = (byte) maxFragmentLength;
        lengthCode = (byte) maxFragmentLength;
    }
    
    public int getMaxFragmentLength() {
        return fragmentLengths[lengthCode];
    }
        
    public int getLengthCode() {
        return lengthCode;
    }
    
    @Override
    public void writeBuffer(ByteBuffer buffer) {
        buffer.put(dataPrefix);
        buffer.put(lengthCode);
    }
    
    @Override
    public void decode(byte[] bytes) {
        if (bytes.length != 1) {
            throw new AlertException(AlertDescription.DECODE_ERROR);
        }
        // Bytes are signed, so values above 127 arrive negative and fail the lower bound along
        // with 0, and values of 5 and up fail the upper bound.
        if (bytes[0] < 1 || bytes[0] >= fragmentLengths.length) {
            throw new AlertException(AlertDescription.ILLEGAL_PARAMETER);
        }
        lengthCode = bytes[0];
        data[4] = bytes[0];
    }

    @Override
    public boolean acceptMessage(HandshakeType type) {
        if (version == ProtocolVersion.TLS_1_2) {
            return type == HandshakeType.CLIENT_HELLO || type == HandshakeType.SERVER_HELLO;
        }
        return type == HandshakeType.CLIENT_HELLO || type == HandshakeType.ENCRYPTED_EXTENSIONS;
    }
}
