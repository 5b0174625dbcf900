/*
 * Shared helpers for key_share extensions that write and read group IDs and key-share entries at
 * explicit offsets in a byte array. Writers return the offset just after what they wrote, so
 * subclasses can chain calls. Readers take an offset and leave advancing it to the caller.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;

import java.util.Arrays;

public abstract class KeyShareExtensionBase extends ExtensionBase {
    protected KeyShareExtensionBase() {
        super(TlsExtensionType.KEY_SHARE);
        this.version = ProtocolVersion.TLS_1_3;
    }

    /**
     * Writes the 2-byte group ID big-endian, and the offset must leave two bytes of room in data.
     */
    protected int writeGroup(int offset, NamedGroup group) {
        this.data[offset++] = (byte) (group.getGroupId() >> 8);
        this.data[offset++] = (byte) (group.getGroupId() & 0xFF);
        return offset;
    }

    /**
     * An entry is the group ID, a 2-byte key length, then the key bytes, so a 32-byte key written
     * at offset 10 returns 46.
     */
    protected int writeKeyShare(int offset, KeyShareEntry keyShare) {
        int keyShareStart = this.writeGroup(offset, keyShare.getGroup());
        byte[] keyExchange = keyShare.getKeyExchange();
        this.data[keyShareStart++] = (byte) (keyExchange.length >> 8);
        this.data[keyShareStart++] = (byte) (keyExchange.length & 0xFF);
        System.arraycopy(keyExchange, 0, this.data, keyShareStart, keyExchange.length);
        return keyShareStart + keyExchange.length;
    }

    protected NamedGroup readGroup(byte[] bytes, int offset) {
        return NamedGroup.byGroupId(ByteUtil.toInt(bytes, offset, 2));
    }

    /**
     * Returns only the entry, so the caller advances by 4 plus the key length.
     */
    protected KeyShareEntry readKeyShare(byte[] bytes, int offset) {
        int keyOffset = offset;
        NamedGroup group = this.readGroup(bytes, keyOffset);
        keyOffset += 2;
        int length = ByteUtil.toInt(bytes, keyOffset, 2);
        // Checks that the declared key length fits in the array before copying, while the group
        // and length bytes themselves are read without this check.
        if (bytes.length < (keyOffset += 2) + length) {
            throw new AlertException("Bad key exchange buffer", AlertDescription.DECODE_ERROR);
        }
        byte[] keyExchange = Arrays.copyOfRange(bytes, keyOffset, keyOffset + length);
        return new KeyShareEntry(group, keyExchange);
    }

    @Override
    public boolean acceptMessage(HandshakeType handshakeType) {
        if (this.version == ProtocolVersion.TLS_1_2) {
            return false;
        }
        // Refused in TLS 1.2, and otherwise allowed in ClientHello, ServerHello and
        // HelloRetryRequest.
        return handshakeType == HandshakeType.CLIENT_HELLO || handshakeType == HandshakeType.SERVER_HELLO || handshakeType == HandshakeType.HELLO_RETRY_REQUEST;
    }
}
