/*
 * Sends a fixed ec_point_formats extension and, on decode, accepts a received list only if one of
 * its format bytes is 0.
 */
package com.rsa.sslj.handshake;

public final class EcPointFormatsExtension extends ExtensionBase {
    private static final byte[] UNCOMPRESSED_FORMAT_DATA = new byte[]{0, 11, 0, 2, 1, 0};

    public EcPointFormatsExtension() {
        super(TlsExtensionType.EC_POINT_FORMATS);
        this.setData(UNCOMPRESSED_FORMAT_DATA);
    }

    @Override
    public void decode(byte[] bytes) {
        // At least a count byte and one format byte are needed.
        if (bytes == null || bytes.length <= 1) {
            throw new AlertException(AlertDescription.ILLEGAL_PARAMETER);
        }
        byte formatsCount = bytes[0];
        // The count is a signed byte, so a first byte of 128 or more never matches and is refused.
        // For example, {2, 1, 0} has count 2, which equals 3 - 1, and is accepted at its third
        // byte.
        if (formatsCount != bytes.length - 1) {
            throw new AlertException(AlertDescription.ILLEGAL_PARAMETER);
        }
        for (int i = 1; i <= formatsCount; ++i) {
            if (bytes[i] != 0) continue;
            return;
        }
        throw new AlertException(AlertDescription.ILLEGAL_PARAMETER);
    }

    @Override
    public boolean acceptMessage(HandshakeType handshakeType) {
        return handshakeType == HandshakeType.CLIENT_HELLO || handshakeType == HandshakeType.SERVER_HELLO;
    }
}
