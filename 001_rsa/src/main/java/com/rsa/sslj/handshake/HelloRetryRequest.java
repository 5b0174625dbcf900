/*
 * The retry form of ServerHello. It is either built to send, through the ServerHello constructor
 * with the fixed random, or created empty and then filled from a stored extension block. It
 * differs from ServerHello in the handshake type it reports, which ExtensionValidator and
 * acceptMessage use, and in decoding key_share with NamedGroupKeyShareExtension. Every other type
 * goes to the ServerHello extension factory.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A HelloRetryRequest (RFC 8446 section 4.1.4): a ServerHello whose random is the fixed value
 * SHA-256("HelloRetryRequest"). Its key_share carries only the selected group.
 */
public class HelloRetryRequest extends ServerHello {

    /**
     * getHelloRetryRandom hands out clones, so this private array is never changed.
     */
    private static final byte[] HELLO_RETRY_RANDOM = {
        (byte) 0xCF, (byte) 0x21, (byte) 0xAD, (byte) 0x74, (byte) 0xE5, (byte) 0x9A, (byte) 0x61, (byte) 0x11,
        (byte) 0xBE, (byte) 0x1D, (byte) 0x8C, (byte) 0x02, (byte) 0x1E, (byte) 0x65, (byte) 0xB8, (byte) 0x91,
        (byte) 0xC2, (byte) 0xA2, (byte) 0x11, (byte) 0x16, (byte) 0x7A, (byte) 0xBB, (byte) 0x8C, (byte) 0x5E,
        (byte) 0x07, (byte) 0x9E, (byte) 0x09, (byte) 0xE2, (byte) 0xC8, (byte) 0xA8, (byte) 0x33, (byte) 0x9C
    };

    /**
     * Creates an instance to be filled with setExtensionData.
     */
    public HelloRetryRequest() {
    }

    /**
     * Creates an instance to send.
     */
    public HelloRetryRequest(int version, byte[] sessionId, byte[] cipherSuite,
            List<TlsExtension> extensionList) {
        super(version, sessionId, cipherSuite, extensionList, getHelloRetryRandom());
    }

    /**
     * Returns a copy of the fixed HelloRetryRequest random.
     */
    public static byte[] getHelloRetryRandom() {
        return HELLO_RETRY_RANDOM.clone();
    }

    /**
     * Fills the received extensions from an extension block as getExtensionData returns it.
     */
    public void setExtensionData(byte[] extensionData) {
        // Cleared first so that loading a block twice leaves only the second block's entries. The
        // input is the block with a 2-byte total length that getExtensionData produces.
        extensions.clear();
        ExtensionFactory.parseExtensions(ByteBuffer.wrap(extensionData), extensions);
    }

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.HELLO_RETRY_REQUEST;
    }

    @Override
    protected TlsExtension createExtension(Integer type) {
        // Checked before falling back to the ServerHello factory, so this override changes the
        // handler for key_share only.
        if (type.intValue() == TlsExtensionType.KEY_SHARE.getCode()) {
            return new NamedGroupKeyShareExtension();
        }
        return ExtensionFactory.createServerHelloExtension(type);
    }
}
