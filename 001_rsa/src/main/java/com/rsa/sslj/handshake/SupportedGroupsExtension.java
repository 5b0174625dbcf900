/*
 * Encodes and decodes the supported_groups list of named group IDs. The flag constructor fills the
 * list from the enabled groups and encodes it. decode parses received bytes into a list of known,
 * unique groups, and subclasses share the protected groups list.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SupportedGroupsExtension extends ExtensionBase {
    public static final int GROUPS_LENGTH_SIZE = 2;
    public static final int GROUP_ENTRY_SIZE = 2;
    /**
     * decode and the flag constructor replace this list rather than clear it.
     */
    protected List<NamedGroup> groups = new ArrayList();

    public SupportedGroupsExtension() {
        super(TlsExtensionType.SUPPORTED_GROUPS);
        this.version = ProtocolVersion.TLS_1_3;
    }

    public SupportedGroupsExtension(boolean registered) {
        this();
        if (registered) {
            // Arrays.asList gives a fixed-size view, so adding or removing groups afterwards
            // throws.
            this.groups = Arrays.asList(EnabledNamedGroups.getGroups());
            this.encodeGroups();
        }
    }

    protected void encodeGroups() {
        int groupListBytes = this.groups.size() * 2;
        // The body is a 2-byte list length, then the 2-byte IDs big-endian, so three groups give
        // groupListBytes 6 and an 8-byte body.
        int offset = this.writeHeader(2 + groupListBytes);
        this.data[offset++] = (byte) (groupListBytes >> 8);
        this.data[offset++] = (byte) (groupListBytes & 0xFF);
        for (NamedGroup group : this.groups) {
            this.data[offset++] = (byte) (group.getGroupId() >> 8);
            this.data[offset++] = (byte) (group.getGroupId() & 0xFF);
        }
    }

    public List<NamedGroup> getGroups() {
        return this.groups;
    }

    @Override
    public void decode(byte[] supportedGroupsBytes) {
        this.groups = new ArrayList();
        // The first two bytes are skipped and not compared to the rest, and the remainder must be
        // whole 2-byte IDs, so 6 bytes hold two IDs.
        if ((supportedGroupsBytes.length - 2) % 2 != 0) {
            throw new AlertException("Invalid Supported Groups extension", AlertDescription.DECODE_ERROR);
        }
        for (int pos = 2; pos < supportedGroupsBytes.length; pos += 2) {
            int groupId = ByteUtil.toInt(supportedGroupsBytes, pos, 2);
            NamedGroup entry = NamedGroup.byGroupId(groupId);
            // Unknown IDs and repeats are dropped, keeping first-seen order.
            if (entry == NamedGroup.UNKNOWN) continue;
            if (!this.groups.contains(entry)) {
                this.groups.add(NamedGroup.byGroupId(groupId));
                continue;
            }
        }
        // A list with no known group is an ILLEGAL_PARAMETER alert.
        if (this.groups.isEmpty()) {
            throw new AlertException("Empty list of named groups.", AlertDescription.ILLEGAL_PARAMETER);
        }
    }

    @Override
    public boolean acceptMessage(HandshakeType handshakeType) {
        // Accepted only for TLS 1.3, in ClientHello and EncryptedExtensions.
        if (this.version == ProtocolVersion.TLS_1_3) {
            return handshakeType == HandshakeType.CLIENT_HELLO || handshakeType == HandshakeType.ENCRYPTED_EXTENSIONS;
        }
        return false;
    }
}
