package com.rsa.sslj.handshake;

/**
 * Holds one server key share entry.
 */
public final class ServerKeyShareExtension extends KeyShareExtension {

    private KeyShareEntry serverShare;
    
    /**
     * Default constructor used to decode and parse the extension data.
     */
    public ServerKeyShareExtension() {
    }
    
    /**
     * Constructor used to encode an extension with a specified server share.
     */
    public ServerKeyShareExtension(KeyShareEntry serverShare) {
        if (serverShare == null) {
            throw new IllegalArgumentException("server share cannot be null");
        }
        
        // The header is sized from the entry's own encoded length, and the entry is written right
        // after it.
        int pos = writeHeader(serverShare.getEncodedLength());
        writeKeyShare(pos, serverShare);
        
        this.serverShare = serverShare;
    }

    @Override
    public void decode(byte[] buf) {
        // Bodies of 4 bytes or fewer are rejected before the entry is read.
        if (buf.length <= 4) {
            throw new AlertException("Invalid buffer", AlertDescription.DECODE_ERROR);
        }
        
        this.serverShare = readKeyShare(buf, 0);
    }

    @Override
    public NamedGroup getNamedGroup() {
        // Valid only once a share has been set by the constructor or by decode.
        return serverShare.getGroup();
    }
    
    public KeyShareEntry getServerShare() {
        return serverShare;
    }
}
