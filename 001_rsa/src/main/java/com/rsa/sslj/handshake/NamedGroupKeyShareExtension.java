package com.rsa.sslj.handshake;

/**
 * Key share form that holds only a named group, in a 2-byte body.
 */
public final class NamedGroupKeyShareExtension extends KeyShareExtension {

    // The named group chosen for the key exchange
    private NamedGroup namedGroup;

    /**
     * Default constructor used to decode and parse the extension data.
     */
    public NamedGroupKeyShareExtension() {
    }

    /**
     * Constructor used to encode an extension with a specified group.
     */
    public NamedGroupKeyShareExtension(NamedGroup namedGroup) {
        if (namedGroup == null) {
            throw new IllegalArgumentException("named group cannot be null");
        }

        this.namedGroup = namedGroup;
        // writeHeader returns the offset just past the header, which is where the group is
        // written.
        writeGroup(writeHeader(2), this.namedGroup);
    }

    @Override
    public void decode(byte[] buf) {
        // The body must be exactly the 2-byte group code.
        if (buf.length != 2) {
            throw new AlertException("Invalid buffer", AlertDescription.DECODE_ERROR);
        }

        this.namedGroup = readGroup(buf, 0);
    }

    @Override
    public NamedGroup getNamedGroup() {
        return namedGroup;
    }

}
