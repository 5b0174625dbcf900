package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;

public final class PreSharedKeyExtension extends ExtensionBase {

    /**
     * The largest index that fits in the 2-byte field.
     */
    private static final int MAX_IDENTITY_INDEX = 0xFFFF;

    // Stores the index of the chosen PSK
    private int selectedIdentity;

    /**
     * Default constructor used to decode and parse the extension data.
     */
    public PreSharedKeyExtension() {
        super(TlsExtensionType.PRE_SHARED_KEY);
    }

    /**
     * Constructor used to encode an extension with a specified selected
     * identity.
     */
    public PreSharedKeyExtension(int selectedIdentityIndex) {
        super(TlsExtensionType.PRE_SHARED_KEY);

        // Only 0 through 65535 are accepted.
        if (selectedIdentityIndex < 0 || selectedIdentityIndex > MAX_IDENTITY_INDEX) {
            throw new IllegalArgumentException("selected identity index must not be negative");
        }

        this.selectedIdentity = selectedIdentityIndex;
        // The selected_identity form exists only in TLS 1.3, so the sent instance follows its rules.
        this.version = ProtocolVersion.TLS_1_3;

        final int selectedIdentitySize = 2;
        final int index = selectedIdentity;
        // Layout is a 2-byte type, a body length of 2, then the index big-endian. Index 258 gives
        // data[4] = 1 and data[5] = 2.
        data = new byte[4 + selectedIdentitySize];
        data[0] = 0;        // 2 bytes for ExtensionType
        data[1] = (byte) getExtensionType().getCode();
        data[2] = (byte) (selectedIdentitySize >> 8);
        data[3] = (byte) (selectedIdentitySize & 0xFF);
        data[4] = (byte) (index >> 8);
        data[5] = (byte) (index & 0xFF);
    }

    @Override
    public void decode(byte[] buf) {
        // The body must be exactly the 2-byte index.
        if (buf.length != 2) {
            throw new AlertException(AlertDescription.DECODE_ERROR);
        }

        this.selectedIdentity = ByteUtil.toInt(buf, 0, 2);
    }

    public int getSelectedIdentity() {
        return this.selectedIdentity;
    }

    @Override
    public boolean acceptMessage(HandshakeType messageType) {
        // Never accepted in TLS 1.2.
        if (version == ProtocolVersion.TLS_1_2) {
            return false;
        } 
        
        return messageType == HandshakeType.CLIENT_HELLO ||
                messageType == HandshakeType.SERVER_HELLO;
    }

}
