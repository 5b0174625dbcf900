package com.rsa.sslj.handshake;

/**
 * TLS extension types.
 * <P>
 * Some extensions are marked as flagged, which indicates that their presence alone carries the information.
 */
public enum TlsExtensionType
{
    /** Server name extension */
    SERVER_NAME("server_name", 0x0, 2),

    /** Maximum fragment extension */
    MAX_FRAGMENT_LENGTH("max_fragment_length", 0x1, 48),

    /** Client certificate URL extension */
    CLIENT_CERTIFICATE_URL("client_certificate_url", 0x2),

    /** Trusted certificate authorities extension */
    TRUSTED_CA_KEYS("trusted_ca_keys", 0x3),

    /** Truncated MAC extension (flagged) */
    TRUNCATED_HMAC("truncated_hmac", 0x4, true),

    /** Status request extension */
    STATUS_REQUEST("status_request", 0x5),

    /** User mapping extension */
    USER_MAPPING("user_mapping", 0x6),

    /** Client authz extension */
    CLIENT_AUTHZ("client_authz", 0x7),

    /** Server authz extension */
    SERVER_AUTHZ("server_authz", 0x8),

    /** Cert type extension */
    CERT_TYPE("cert_type", 0x9),

    /** Supported groups (named curves) extension */
    SUPPORTED_GROUPS("supported_groups", 0xa, 20),

    /** Elliptic curve point formats extension */
    EC_POINT_FORMATS("ec_point_formats", 0xb, 15),

    /** Secure remote password extension */
    SRP("srp", 0xc),

    /** Signature algorithms extension */
    SIGNATURE_ALGORITHMS("signature_algorithms", 0xd),

    /** Use SRTP extension */
    USE_SRTP("use_srtp", 0xe),

    /** Heartbeat extension */
    HEARTBEAT("heartbeat", 0xf),

    /** ALPN extension */
    APPLICATION_LAYER_PROTOCOL_NEGOTIATION("application_layer_protocol_negotiation", 0x10),

    /** Status request V2 extension */
    STATUS_REQUEST_V2("status_request_v2", 0x11),

    /** Signed certificate timestamp extension. */
    SIGNED_CERTIFICATE_TIMESTAMP("signed_certificate_timestamp", 0x12),

    /** Client certificate type extension. */
    CLIENT_CERTIFICATE_TYPE("client_certificate_type", 0x13),

    /** Server certificate type extension. */
    SERVER_CERTIFICATE_TYPE("server_certificate_type", 0x14),

    /** Padding extension. */
    PADDING("padding", 0x15, 98),

    /** Encrypt then MAC extension (flagged). */
    ENCRYPT_THEN_MAC("encrypt_then_mac", 0x16, true),

    /** Extended master secret extension (flagged). */
    EXTENDED_MASTER_SECRET("extended_master_secret", 0x17, true),

    /** Cached info extension. */
    CACHED_INFO("cached_info", 0x19),

    /** Record size limit extension */
    RECORD_SIZE_LIMIT("record_size_limit", 0x1c, 49),

    /** Session ticket extension */
    SESSION_TICKET("session_ticket", 0x23),

    /** Pre-shared Key extension */
    PRE_SHARED_KEY("pre_shared_key", 0x29, 99),

    /** Early Data extension */
    EARLY_DATA("early_data", 0x2a),

    /** Supported versions extension */
    SUPPORTED_VERSIONS("supported_versions", 0x2b, 1),

    /** Cookie extension */
    COOKIE("cookie", 0x2c, 3),
    
    /** PSK key exchange modes extension */
    PSK_KEY_EXCHANGE_MODES("psk_key_exchange_modes", 0x2d),
    
    /** Certificate authorities extension. */
    CERTIFICATE_AUTHORITIES("certificate_authorities", 0x2f),
    
    /** Oid filters extension. */
    OID_FILTERS("oid_filters", 0x30),
    
    /** Post handshake auth extension. */
    POST_HANDSHAKE_AUTH("post_handshake_auth", 0x31),
    
    /** Signature algorithms cert extension. */
    SIGNATURE_ALGORITHMS_CERT("signature_algorithms_cert", 0x32),
    
    /** Key share extension. */
    KEY_SHARE("key_share", 0x33),
    
    /** Secure renegotiation extension. */
    RENEGOTIATION_INFO("renegotiation_info", 0xff01);

    /** SVUID */
    private static final long serialVersionUID = -4044016841585833063L;

    // Member variables

    private final String name;
    /**
     * Wire code of the extension. RENEGOTIATION_INFO uses 0xff01, so codes do not fit in one byte.
     */
    private final int code;
    /**
     * Place of the type among the extensions sent, lowest first (pre_shared_key, 99, goes last).
     * The two constructors without an order argument set 50.
     */
    private final int sortOrder;
    /**
     * A flagged type carries its information by being present, as the class documentation says.
     */
    private final boolean flagged;

    // Constructors

    /**
     * Constructs an unflagged extension type with the given name and code and a sort order of 50.
     * 
     * @param name <code>String</code> the name of the extension type
     * @param code <code>int</code> the code value of the extension type
     */
    private TlsExtensionType(String name, int code)
    {
        // Shorthand for an unflagged type with the default sort order of 50.
        this(name, code, 50, false);
    }

    /**
     * Constructs either a flagged or unflagged extension type with the given name and code and a sort order of 50.
     * 
     * @param name <code>String</code> the name of the extension type
     * @param code <code>int</code> the code value of the extension type
     * @param flagged <code>boolean</code> is the extension type flagged
     */
    private TlsExtensionType(String name, int code, boolean flagged)
    {
        // Shorthand for a type with the default sort order of 50 and the given flag.
        this(name, code, 50, flagged);
    }

    /**
     * Constructs an unflagged extension type with the given name code and sort order.
     * 
     * @param name <code>String</code> the name of the extension type
     * @param code <code>int</code> the code value of the extension type
     * @param sortOrder <code>int</code> the place of the type among the extensions sent
     */
    private TlsExtensionType(String name, int code, int sortOrder)
    {
        // Shorthand for an unflagged type with an explicit sort order, such as 98 for PADDING.
        this(name, code, sortOrder, false);
    }

    /**
     * Constructs a flagged or unflagged extension type with the given name, code, sort order, and flag.
     * 
     * @param name <code>String</code> the name of the extension type
     * @param code <code>int</code> the code value of the extension type
     * @param sortOrder <code>int</code> the place of the type among the extensions sent
     * @param flagged <code>boolean</code> is the extension type flagged
     */
    private TlsExtensionType(String name, int code, int sortOrder, boolean flagged)
    {
        // All other constructors delegate here, so every field is set exactly once.
        this.name = name;
        this.code = code;
        this.sortOrder = sortOrder;
        this.flagged = flagged;
    }

    // Public getters

    /**
     * Get the name of this extension type.
     * 
     * @return The name of this extension type.
     */
    public String getName()
    {
        // This is the protocol name, such as "server_name", and differs from Enum.name(), which
        // would give "SERVER_NAME".
        return name;
    }

    /**
     * Get the code corresponding to this extension type.
     * 
     * @return The code corresponding to this extension type.
     */
    public int getCode()
    {
        return code;
    }

    /**
     * Get the place of this extension type among the extensions sent.
     * 
     * @return the sort order of this extension type, lowest first.
     */
    public int getSortOrder()
    {
        return sortOrder;
    }

    /**
     * Checks the flagged status of this extension type.
     * 
     * @return if this extension type is flagged.
     */
    public boolean isFlagged()
    {
        return flagged;
    }

    // Public methods

    /**
     * Provides the name of the extension type.
     * 
     * @return the name.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Returns the protocol name, not the constant name, so valueOf(toString()) does not
        // round-trip. Use name() when a constant must be looked up again.
        return name;
    }
}
