package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;

/**
 * SignatureAlgorithmsExtension is the TLS extension listing the supported
 * signature algorithms.
 */
public class SignatureAlgorithmsExtension extends ExtensionBase {

    /**
     * Built once when the class loads, from the TLS 1.2 schemes available at that time.
     */
    private static final byte[] DEFAULT_ALGORITHMS = buildDefaultAlgorithms();

    private static final byte[] SUITE_B_128_ALGORITHMS =
        new byte[] {0x00, 0x0D, 0x00, 0x06, 0x00, 0x04, 0x05, 0x03, 0x04, 0x03};

    private static final byte[] SUITE_B_192_ALGORITHMS =
        new byte[] {0x00, 0x0D, 0x00, 0x04, 0x00, 0x02, 0x05, 0x03};

    private SignatureScheme[] algorithms;

    /**
     * Layout is a 2-byte type, a 2-byte extension length (total minus 4), a 2-byte list length
     * (total minus 6), then a major and a minor byte per scheme. 10 schemes give 26 bytes, with
     * lengths 22 and 20.
     */
    private static byte[] buildDefaultAlgorithms() {
        SignatureScheme[] schemes = SignatureScheme.getAvailable(ProtocolVersion.TLS_1_2);
        
        int length = 2 * schemes.length + 6;
        
        ByteBuffer b = ByteBuffer.allocate(length);
        b.put((byte) 0);
        b.put((byte) TlsExtensionType.SIGNATURE_ALGORITHMS.getCode());
        TlsCodec.writeUint16(b, length - 4);
        TlsCodec.writeUint16(b, length - 6);
        
        for (SignatureScheme scheme : schemes) {
            b.put(scheme.getMajor());
            b.put(scheme.getMinor());
        }
        
        return b.array();
    }
    
    /**
     * Creates an uninitialized instance that will be filled in upon receiving
     * a handshake message. 
     */
    public SignatureAlgorithmsExtension() {
        super(TlsExtensionType.SIGNATURE_ALGORITHMS);
    }
    
    /**
     * Creates an uninitialized instance that will be filled in upon receiving
     * a handshake message. 
     * 
     * @param type the extension type
     */
    public SignatureAlgorithmsExtension(TlsExtensionType type) {
        super(type);
    }

    /**
     * Creates an initialized instance that will be inserted into a handshake
     * message, using the Suite B mode setting to select the encoded algorithms.
     *
     * @param suiteBMode
     *            the Suite B mode setting for this connection
     */
    public SignatureAlgorithmsExtension(SuiteBMode suiteBMode) {
        super(TlsExtensionType.SIGNATURE_ALGORITHMS);

        // Only strict Suite B mode narrows the list. A null mode or any other enforcement level
        // uses the defaults, and any level other than NONE or LEVEL_192 gets the 128 list.
        if ((suiteBMode != null) && (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT)) {
            SuiteBMode.SecurityLevel level = suiteBMode.getSecurityLevel();
            if (level == SuiteBMode.SecurityLevel.NONE) {
                setData(DEFAULT_ALGORITHMS);
            } else if (level == SuiteBMode.SecurityLevel.LEVEL_192) {
                setData(SUITE_B_192_ALGORITHMS);
            } else {
                setData(SUITE_B_128_ALGORITHMS);                    
            }
        } else {
            setData(DEFAULT_ALGORITHMS);
        }

        algorithms = SignatureAlgorithmsExtension.parseAlgorithms(data, 6, data.length - 6);
    }

    /**
     * Creates an initialized instance that will be inserted into a handshake
     * message.
     *
     * @param algorithms
     *        the list of algorithms
     */
    public SignatureAlgorithmsExtension(SignatureScheme[] algorithms) {
        super(TlsExtensionType.SIGNATURE_ALGORITHMS);

        setAlgorithms(algorithms);
    }
    
    /**
     * null sets both the encoding and the list to empty arrays rather than null. Any other array
     * is kept as given, not copied.
     */
    public void setAlgorithms(SignatureScheme[] algorithms) {
        if (algorithms == null) {
            data = new byte[0];
            this.algorithms = new SignatureScheme[0];
            return;
        }
        
        int algsLength = algorithms.length;
        int length = 6 + 2 * algsLength;

        ByteBuffer b = ByteBuffer.allocate(length);
        b.put((byte) 0);                            // 2 bytes for ExtensionType
        // Only the low byte of the type code is written, and the high byte is always 0.
        b.put((byte) getExtensionType().getCode());

        // Same layout as buildDefaultAlgorithms, with each length big-endian. 3 schemes give a
        // total of 12, an extension length of 8 and a list length of 6.
        b.put((byte) (((length - 4) >> 8) & 0xFF));
        b.put((byte) ((length - 4) & 0xFF));
        b.put((byte) (((length - 6) >> 8) & 0xFF));
        b.put((byte) ((length - 6) & 0xFF));

        for (int i = 0; i < algsLength; i++) {
            SignatureScheme scheme = algorithms[i];
            b.put(scheme.getMajor());
            b.put(scheme.getMinor());
        }

        data = b.array();
        this.algorithms = algorithms;
    }
    
    /**
     * Converts the hash-signature scheme pair array into a byte array.
     * 
     * @param algorithms
     *        the supported algorithms
     * @return the byte array
     */
    public static byte[] encodeAlgorithms(SignatureScheme[] algorithms) {
        // Two bytes per scheme, major then minor, with no length prefix.
        byte[] result = new byte[algorithms.length * 2];
        int position = 0;
        for (int i = 0; i < algorithms.length; i++) {
            result[position++] = algorithms[i].getMajor();
            result[position++] = algorithms[i].getMinor();
        }
        return result;
    }

    /**
     * Gets the algorithms supported by the other party. The list is ordered by
     * the peer's preferences, in descending order.
     * 
     * @return the supported algorithms
     */
    public SignatureScheme[] getAlgorithms() {
        return algorithms;
    }
    
    @Override
    public void writeBuffer(ByteBuffer buf) {
        rejectOnServer();
    }

    @Override
    public void decode(byte[] buf) {
        int length = buf.length;
        // Each scheme takes two bytes, so an empty or odd-length body is rejected. Parsing starts
        // at offset 2, past the 2-byte list length.
        if (length == 0 || length % 2 != 0) {
            throw new AlertException(AlertDescription.DECODE_ERROR);
        }
        algorithms = parseAlgorithms(buf, 2, length - 2);
    }
    
    /**
     * Decodes the hash-signature scheme pairs from a whole byte array.
     * 
     * @param buf
     *        the byte array to parse
     * @return the list of supported hash-signature scheme pairs, or null if
     *         the array is null
     */
    public static SignatureScheme[] decodeAlgorithms(byte[] buf) {
        // null input gives null output.
        return (buf != null)  ? parseAlgorithms(buf, 0, buf.length) : null;
    }

    /**
     * Decodes the hash-signature scheme pairs from a range of a byte array.
     * 
     * @param buf
     *        the byte array to parse
     * @param offset
     *        the offset of the first byte
     * @param length
     *        the total length to be parsed
     * @return the list of supported hash-signature scheme pairs, or null if
     *         the array is null
     */
    public static SignatureScheme[] parseAlgorithms(byte[] buf, int offset, int length) {
        return (buf != null) ? SignatureScheme.fromCodes(buf, offset, length).toArray(new SignatureScheme[0]) : null;
    }
    
    @Override
    public boolean acceptMessage(HandshakeType messageType) {
        // TLS 1.2 allows it only in ClientHello, while later versions also allow it in
        // CertificateRequest.
        if (version == ProtocolVersion.TLS_1_2) {
            return messageType == HandshakeType.CLIENT_HELLO;
        } else {
            return messageType == HandshakeType.CLIENT_HELLO ||
                    messageType == HandshakeType.CERTIFICATE_REQUEST;
        }
    }

}
