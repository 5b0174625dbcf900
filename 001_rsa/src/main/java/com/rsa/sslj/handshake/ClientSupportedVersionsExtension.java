/*
 * Writes and reads the ClientHello supported_versions extension. The list constructor encodes the
 * versions once into the inherited data buffer. decode checks the length framing and rebuilds the
 * list from received bytes. acceptMessage limits the extension to ClientHello.
 */
package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.List;

/**
 * The ClientHello form of supported_versions (RFC 8446 section 4.2.1): a 1-byte length followed
 * by 2-byte version codes, in the client's order of preference.
 */
public final class ClientSupportedVersionsExtension extends ExtensionBase {

    private List<ProtocolVersion> versions = new ArrayList<ProtocolVersion>();

    /**
     * Default constructor used to decode and parse the extension data.
     */
    public ClientSupportedVersionsExtension() {
        super(TlsExtensionType.SUPPORTED_VERSIONS);
        // Marks the extension as TLS 1.3, the version acceptMessage tests.
        this.version = ProtocolVersion.TLS_1_3;
    }

    /**
     * Constructor used to encode the given versions, in their order.
     */
    public ClientSupportedVersionsExtension(List<ProtocolVersion> versions) {
        this();
        this.versions = new ArrayList<ProtocolVersion>(versions);
        // Each version takes two bytes. For two versions, listLength is 4 and the body is 5 bytes:
        // the length octet 0x04, then two code pairs, high byte first.
        int listLength = 2 * versions.size();
        int pos = writeHeader(1 + listLength);
        data[pos++] = (byte) listLength;
        for (ProtocolVersion v : versions) {
            data[pos++] = (byte) (v.getCode() >> 8);
            data[pos++] = (byte) v.getCode();
        }
    }

    /**
     * Returns the known versions the client listed, in its order; unknown codes are skipped.
     */
    public List<ProtocolVersion> getVersions() {
        return versions;
    }

    @Override
    public void decode(byte[] buf) {
        // versions<2..254>: a 1-byte length covering the rest of the body, 2 bytes per version.
        if (buf.length < 3 || (buf[0] & 0xFF) != buf.length - 1 || (buf.length - 1) % 2 != 0) {
            throw new AlertException("Invalid supported_versions extension", AlertDescription.DECODE_ERROR);
        }
        // A fresh list replaces the old one, so decoding twice does not append.
        versions = new ArrayList<ProtocolVersion>();
        for (int pos = 1; pos < buf.length; pos += 2) {
            ProtocolVersion v = ProtocolVersion.fromCode(((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF));
            // Codes fromCode does not know are dropped rather than rejected, so getVersions may
            // hold fewer entries than the wire list.
            if (v != null) {
                versions.add(v);
            }
        }
    }

    @Override
    public boolean acceptMessage(HandshakeType messageType) {
        // False whenever the version field is TLS 1.2, and for any message other than ClientHello.
        return version != ProtocolVersion.TLS_1_2 && messageType == HandshakeType.CLIENT_HELLO;
    }
}
