/*
 * Sends a fixed extended_master_secret extension whose body must be empty when received, and
 * accepts it only in TLS 1.2 hellos.
 */
package com.rsa.sslj.handshake;

public final class ExtendedMasterSecretExtension extends ExtensionBase {
    private static final byte[] EMS_EXTENSION_DATA = new byte[]{0, 23, 0, 0};

    public ExtendedMasterSecretExtension() {
        super(TlsExtensionType.EXTENDED_MASTER_SECRET);
        this.setData(EMS_EXTENSION_DATA);
    }

    @Override
    public void decode(byte[] bytes) {
        // Any body byte at all is a DECODE_ERROR.
        if (bytes.length != 0) {
            throw new AlertException(AlertDescription.DECODE_ERROR);
        }
    }

    @Override
    public boolean acceptMessage(HandshakeType handshakeType) {
        if (this.version == ProtocolVersion.TLS_1_2) {
            return handshakeType == HandshakeType.CLIENT_HELLO || handshakeType == HandshakeType.SERVER_HELLO;
        }
        // Every version other than TLS 1.2 refuses it.
        return false;
    }
}
