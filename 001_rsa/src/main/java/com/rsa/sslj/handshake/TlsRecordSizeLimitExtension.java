/*
 * Represents the record size limit extension, which acceptMessage allows only when the version is
 * TLS 1.3, and then only in ClientHello and EncryptedExtensions. The validating constructor
 * range-checks the limit and encodes it as two big-endian bytes after the header. decode reads a
 * two-byte payload back into the field.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;

public final class TlsRecordSizeLimitExtension extends ExtensionBase {

    public static final int MIN_RECORD_SIZE = 64;

    public static final int MAX_RECORD_SIZE = 16385;

    private static final int LENGTH_BYTES = 2;

    private int recordSizeLimit;

    public TlsRecordSizeLimitExtension() {
        super(TlsExtensionType.RECORD_SIZE_LIMIT);
        setVersion(ProtocolVersion.TLS_1_3);
    }

    public TlsRecordSizeLimitExtension(int recordSizeLimit){
        super(TlsExtensionType.RECORD_SIZE_LIMIT);
        setVersion(ProtocolVersion.TLS_1_3);
        // The bounds are inclusive: 64 and 16385 are accepted, while 63 or 16386 throw
        // IllegalArgumentException before anything is encoded.
        if (recordSizeLimit < MIN_RECORD_SIZE || recordSizeLimit > MAX_RECORD_SIZE) {
            throw new IllegalArgumentException("Using an illegal value to construct TLSRecordSizeLimitExtension: " + recordSizeLimit);
        }
        this.recordSizeLimit = recordSizeLimit;
        writeLimit();
    }

    public int getRecordSizeLimit() {
        return recordSizeLimit;
    }

    @Override
    public void decode(byte[] bytes) {
        if (bytes.length != LENGTH_BYTES) {
            throw new AlertException(AlertDescription.DECODE_ERROR);
        }
        recordSizeLimit = ByteUtil.toInt(bytes, 0, LENGTH_BYTES);
    }

    @Override
    public boolean acceptMessage(HandshakeType type) {
        if (version == ProtocolVersion.TLS_1_3) {
            return type == HandshakeType.CLIENT_HELLO || type == HandshakeType.ENCRYPTED_EXTENSIONS;
        }
        return false;
    }

    // writes the limit as a big-endian 16-bit value after the header
    private void writeLimit() {
        int off = writeHeader(LENGTH_BYTES);

        // Writes the high byte, then the low byte; for 16385 (0x4001) this writes 0x40 then 0x01.
        // The value writeHeader returns is the offset of the first payload byte.
        data[off++] = (byte) (recordSizeLimit >> 8);
        data[off]   = (byte) (recordSizeLimit & 0xFF);
    }
}
