/*
 * Builds and parses the client's key_share body. The encoding constructor copies the list, sums
 * the entry lengths, and writes the header, the list length and the entries into data through the
 * base class's writeHeader and writeKeyShare. decode checks the outer length and then reads
 * entries with readKeyShare until the body is used up. acceptMessage ties the extension to
 * ClientHello for any version other than TLS 1.2.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The ClientHello form of key_share (RFC 8446 section 4.2.8): the body is client_shares, a
 * 2-byte length followed by the KeyShareEntry list.
 */
public final class KeyShareClientHelloExtension extends KeyShareExtensionBase {

    private List<KeyShareEntry> keyShares = new ArrayList<KeyShareEntry>();

    /**
     * Default constructor used to decode and parse the extension data.
     */
    public KeyShareClientHelloExtension() {
    }

    /**
     * Constructor used to encode the extension with the given entries, in their order.
     */
    public KeyShareClientHelloExtension(List<KeyShareEntry> keyShares) {
        // Copied into a new ArrayList, so later changes to the caller's list do not change what
        // getKeyShares returns.
        this.keyShares = new ArrayList<KeyShareEntry>(keyShares);
        int sharesLength = 0;
        for (KeyShareEntry entry : this.keyShares) {
            sharesLength += entry.getEncodedLength();
        }
        // writeHeader receives the body length, which is 2 bytes for the list length plus the
        // entries, and returns the index where the body starts. For example, entries of 36 and 69
        // bytes give a list length of 105 and a body of 107.
        int pos = writeHeader(2 + sharesLength);
        // The list length is written big-endian in two bytes, high byte first.
        data[pos++] = (byte) (sharesLength >> 8);
        data[pos++] = (byte) sharesLength;
        for (KeyShareEntry entry : this.keyShares) {
            pos = writeKeyShare(pos, entry);
        }
    }

    public List<KeyShareEntry> getKeyShares() {
        return keyShares;
    }

    @Override
    public void decode(byte[] buf) {
        // The declared list length must cover exactly the rest of the body.
        if (buf.length < 2 || ByteUtil.toInt(buf, 0, 2) != buf.length - 2) {
            throw new AlertException("Invalid key_share extension", AlertDescription.DECODE_ERROR);
        }
        // Replaced instead of cleared, so a list obtained from getKeyShares before decode keeps
        // its entries.
        keyShares = new ArrayList<KeyShareEntry>();
        int pos = 2;
        while (pos < buf.length) {
            // Four bytes are needed for an entry's group and key-exchange length before
            // readKeyShare reads it.
            if (buf.length - pos < 4) {
                throw new AlertException("Invalid key_share extension", AlertDescription.DECODE_ERROR);
            }
            KeyShareEntry entry = readKeyShare(buf, pos);
            keyShares.add(entry);
            // Advances by the entry's full encoded size. A body of just "00 00" passes the first
            // check and yields no entries.
            pos += entry.getEncodedLength();
        }
    }

    @Override
    public boolean acceptMessage(HandshakeType handshakeType) {
        // version is set from outside, for example by getExtensionList. When it is TLS 1.2, this
        // extension is refused in every message.
        return version != ProtocolVersion.TLS_1_2 && handshakeType == HandshakeType.CLIENT_HELLO;
    }
}
