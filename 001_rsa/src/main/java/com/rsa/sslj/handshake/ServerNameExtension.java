/*
 * Parses and encodes the server name extension body. The body is a two-byte list length, followed
 * by entries that each have a one-byte type and a two-byte-length name. Decoding fills serverNames
 * and then validates it; encoding builds data from serverNames, or gives an empty body when the
 * list is null. Which handshake messages may carry it depends on the protocol version.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServerNameExtension extends ExtensionBase {
    
    private static final int LIST_LENGTH_SIZE = 2;

    private static final int HOST_NAME_TYPE = 0x01;

    private static final int NAME_LENGTH_SIZE = 2;
    
    protected List<SniServerName> serverNames;

    public ServerNameExtension() {
        super(TlsExtensionType.SERVER_NAME);
    }
    
    public List<SniServerName> getServerNames() {
        return serverNames;
    }
    
    @Override
    public int getEncodedLength() {
        // Returns -1 until data exists, since a decoded instance's size isn't known in advance.
        if (data != null) {
            return data.length;
        }
        
        // The data are not known in advance.
        return -1;
    }

    @Override
    public void decode(byte[] buf) {
        final int length = buf.length;
        // An empty body returns early without validation and leaves serverNames unchanged.
        if (length == 0) {
            return;
        }

        if (length < LIST_LENGTH_SIZE) {
            throw new AlertException(AlertDescription.DECODE_ERROR);
        }

        int pos = 0;
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        
        // Skip the server name list length
        TlsCodec.readUint16(buffer);
        pos += LIST_LENGTH_SIZE;

        serverNames = new ArrayList<>();

        while (pos < length) {
            // Each entry needs at least three bytes: the type and two length bytes.
            if (length - pos < 1 + NAME_LENGTH_SIZE) {
                throw new AlertException(AlertDescription.DECODE_ERROR);
            }

            byte serverNameType = buffer.get();
            pos += 1;

            int serverNamelength = TlsCodec.readUint16(buffer);
            pos += NAME_LENGTH_SIZE;

            // In a 10-byte body with pos at 5 after an entry header, a name longer than 5 bytes is
            // rejected.
            if (serverNamelength > length - pos) {
                throw new AlertException(AlertDescription.DECODE_ERROR);
            }

            byte[] nameBytes = new byte[serverNamelength];
            buffer.get(nameBytes, 0, serverNamelength);

            pos += serverNamelength;

            serverNames.add(new SniServerName(serverNameType, nameBytes));
        }

        if (pos != length) {
            throw new AlertException(AlertDescription.DECODE_ERROR);
        }

        // Validation runs only after the whole list has parsed.
        validate();
    }

    /**
     * Compares each stored host name with each candidate, ignoring case, and returns on the first
     * match. serverNames must be non-null.
     */
    public boolean hasServerName(String[] serverNames) {
        for (SniServerName serverName : this.serverNames) {
            String encodedServerName = serverName.getHostname();

            for (String name : serverNames) {
                if (encodedServerName.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean acceptMessage(HandshakeType messageType) {
        // Under TLS 1.2 the reply carrying it is ServerHello; under other versions it is
        // EncryptedExtensions.
        if (version == ProtocolVersion.TLS_1_2) {
            return messageType == HandshakeType.CLIENT_HELLO ||
                messageType == HandshakeType.SERVER_HELLO;
        } else {
            return messageType == HandshakeType.CLIENT_HELLO ||
                messageType == HandshakeType.ENCRYPTED_EXTENSIONS;
        }
    }

    /**
     * Duplicates show up as a set smaller than the list: two entries of type 0 give a set of size
     * 1 against a list of size 2.
     */
    protected void validate() {
        if (serverNames.isEmpty()) {
            throw new EngineRuntimeException("Server name list is empty.");
        }

        Set<Integer> noDuplicateTypes = new HashSet<>();

        for (SniServerName name : serverNames) {
            noDuplicateTypes.add(name.getType());
        }

        if (noDuplicateTypes.size() != serverNames.size()) {
            throw new EngineRuntimeException("Server name list contains multiple names of the same type.");
        }
    }

    protected void encode() {
        // A null list encodes only a header with a zero-length body, which
        // EmptyServerNameExtension relies on.
        if (serverNames == null) {
            writeHeader(0);
            return;
        }

        // Each entry counts one type byte, two length bytes and its encoded name. Names of 11 and
        // 7 bytes give 14 + 10 = 24, so the body is 26.
        int serverNamesLength = 0;
        for (SniServerName serverName : serverNames) {
            serverNamesLength +=
                NAME_LENGTH_SIZE + 1 + serverName.getEncoded().length;
        }

        int pos = writeHeader(LIST_LENGTH_SIZE + serverNamesLength);

        ByteBuffer b = ByteBuffer.wrap(data);
        b.position(pos);

        TlsCodec.writeUint16(b, serverNamesLength);
        for (SniServerName serverName : serverNames) {
            b.put((byte) serverName.getType());
            TlsCodec.writeVector16(b, serverName.getEncoded());
        }
    }
}
