package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;

/**
 * Carries a single selected version, 2 bytes on the wire.
 */
public final class SupportedVersionsExtension extends ExtensionBase {

    private ProtocolVersion selectedVersion;

    /**
     * Default constructor used to decode and parse the extension data.
     */
    public SupportedVersionsExtension() {
        super(TlsExtensionType.SUPPORTED_VERSIONS);
    }

    /**
     * Constructor used to encode the extension with the selected protocol
     * version.
     */
    public SupportedVersionsExtension(ProtocolVersion selectedVersion) {
        super(TlsExtensionType.SUPPORTED_VERSIONS);

        if (selectedVersion == null) {
            throw new IllegalArgumentException("selectedVersion cannot be null");
        }
        // The selected_version form exists only in TLS 1.3, so the sent instance follows its rules.
        this.version = ProtocolVersion.TLS_1_3;

        final int selectedVersionSize = 2;
        // Layout is a 2-byte type, a body length of 2, then the code big-endian. A code of 0x0304
        // gives data[4] = 0x03 and data[5] = 0x04. selectedVersion is set only by decode.
        data = new byte[4 + selectedVersionSize];
        data[0] = 0;        // 2 bytes for ExtensionType
        data[1] = (byte) getExtensionType().getCode();
        data[2] = (byte) (selectedVersionSize >> 8);
        data[3] = (byte) (selectedVersionSize & 0xFF);

        final int versionCode = selectedVersion.getCode();
        data[4] = (byte) (versionCode >> 8);
        data[5] = (byte) (versionCode & 0xFF);
    }

    public ProtocolVersion getSelectedVersion() {
        return this.selectedVersion;
    }

    @Override
    public void decode(byte[] buf) {
        // The body must be exactly one 2-byte code, and a code fromCode does not know also raises
        // an alert.
        if (buf.length != 2) {
            throw new AlertException(AlertDescription.DECODE_ERROR);
        }

        this.selectedVersion = ProtocolVersion.fromCode(ByteUtil.toInt(buf, 0, 2));
        if (selectedVersion == null) {
            throw new AlertException(AlertDescription.DECODE_ERROR);
        }
    }

    @Override
    public boolean acceptMessage(HandshakeType messageType) {
        // Never accepted in TLS 1.2. Later versions allow it in both hellos and in
        // HelloRetryRequest.
        if (version == ProtocolVersion.TLS_1_2) {
            return false;
        }
        
        return messageType == HandshakeType.CLIENT_HELLO ||
                messageType == HandshakeType.SERVER_HELLO ||
               messageType == HandshakeType.HELLO_RETRY_REQUEST;
    }
}
