package com.rsa.sslj.handshake;

/**
 * An enumeration type of the valid types of TLS handshake message.
 *
 */
public enum HandshakeType
{
    /** Hello request */
    HELLO_REQUEST("HelloRequest", 0x0),

    /** Client hello */
    CLIENT_HELLO("ClientHello", 0x1),

    /** Server hello */
    SERVER_HELLO("ServerHello", 0x2),

    /** Hello retry request */
    HELLO_RETRY_REQUEST("HelloRetryRequest", 0x2),

    /** New session ticket */
    NEW_SESSION_TICKET("NewSessionTicket", 0x4),

    /** End of early data */
    END_OF_EARLY_DATA("EndOfEarlyData", 0x5),

    /** Encrypted extensions */
    ENCRYPTED_EXTENSIONS("EncryptedExtensions", 0x8),
    
    /** Certificate */
    CERTIFICATE("Certificate", 0xb),

    /** Server key exchange */
    SERVER_KEY_EXCHANGE("ServerKeyExchange", 0xc),

    /** Certificate request */
    CERTIFICATE_REQUEST("CertificateRequest", 0xd),

    /** Server hello done */
    SERVER_HELLO_DONE("ServerHelloDone", 0xe),

    /** Certificate verify */
    CERTIFICATE_VERIFY("CertificateVerify", 0xf),

    /** Client key exchange */
    CLIENT_KEY_EXCHANGE("ClientKeyExchange", 0x10),

    /** Finished */
    FINISHED("Finished", 0x14),

    /** Certificate URL */
    CERTIFICATE_URL("CertificateURL", 0x15),

    /** Certificate status */
    CERTIFICATE_STATUS("CertificateStatus", 0x16),

    /** Key update */
    KEY_UPDATE("KeyUpdate", 0x18),
    
    /** Special message hash type */
    MESSAGE_HASH("MessageHash", 0xfe),
    
    /** Internal type for reading change cipher spec messages. */
    READ_CHANGE_CIPHER_MSG("ReadChangeCipherMsg", 0x64);
            
    /**
     * Message name as used in the protocol, such as "ClientHello".
     */
    private final String name;
    /**
     * Handshake type byte. HELLO_RETRY_REQUEST shares 0x2 with SERVER_HELLO, so the code alone
     * cannot tell the two apart. READ_CHANGE_CIPHER_MSG is marked internal, so its 0x64 is not a
     * message type read from a peer.
     */
    private final int code;

    private HandshakeType(String name, int code)
    {
        this.name = name;
        this.code = code;
    }

    /**
     * Get the name of this handshake type.
     * 
     * @return The name of this handshake type.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the byte value code associated with this type.
     * 
     * @return The byte value code associated with this handshake type.
     */
    public int getCode()
    {
        // Not unique across constants (see HELLO_RETRY_REQUEST), so no reverse lookup by code can
        // be exact.
        return code;
    }

    /**
     * Provides the name of the enumeration.
     * 
     * @return the name.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Returns the message name, not the constant name, so valueOf(toString()) fails. Use
        // name() for that.
        return name;
    }
}
