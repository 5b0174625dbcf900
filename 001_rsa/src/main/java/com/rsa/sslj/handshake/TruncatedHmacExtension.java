/*
 * Represents the truncated HMAC extension, whose body is always empty. It is sent as a fixed
 * four-byte encoding, and any non-empty received body is a decode error. It is accepted only in
 * TLS 1.2 ClientHello and ServerHello.
 */
package com.rsa.sslj.handshake;

public final class TruncatedHmacExtension extends ExtensionBase {

    private final static byte[] ENCODED_EXTENSION = new byte[] {
        0, 4,               // Extension.type
        0, 0                // ExtensionData.extension_data length
    };
    
    /**
     * Creates an instance holding the encoded empty extension.
     */
    public TruncatedHmacExtension() {
        super(TlsExtensionType.TRUNCATED_HMAC);

        setData(ENCODED_EXTENSION);
    }

    @Override
    public void decode(byte[] buf) {
        if (buf.length != 0) {
            throw new AlertException(AlertDescription.DECODE_ERROR);
        }
    }

    @Override
    public boolean acceptMessage(HandshakeType messageType) {
        // Under any other protocol version it is never accepted.
        if (version == ProtocolVersion.TLS_1_2) {
            return messageType == HandshakeType.CLIENT_HELLO ||
                messageType == HandshakeType.SERVER_HELLO;
        }
        
        return false;
    }
}
