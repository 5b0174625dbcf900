/*
 * Represents a ClientHello, either built by this client or parsed from a peer, and keeps its exact
 * encoded bytes so that write sends what the transcript hashed. The public constructor fills the
 * fields, registers the extensions it sends in the HandshakeContext, and then encodes from the
 * context's sorted entries. read parses a received message, checks the vector bounds, and passes
 * any extensions to ExtensionFactory, with createExtension mapping type codes to handler objects.
 * Subclasses reuse the protected constructor, the extension helpers and encode.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ArrayCopier;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Implements the ClientHello handshake message (RFC 5246 section 7.4.1.2): legacy version,
 * random, session_id&lt;0..32&gt;, cipher_suites&lt;2..2^16-2&gt;, compression_methods&lt;1..255&gt;
 * and extensions&lt;0..2^16-1&gt;. The whole encoded message, header included, is kept.
 */
public class ClientHello extends HelloMessage {

    /**
     * Only the null compression method is offered, and each instance clones the array so the
     * shared constant is never exposed.
     */
    private static final byte[] NULL_COMPRESSION = {0};

    // version field of the hello
    private int clientVersion;

    // cipher_suites as sent or received, two bytes per suite
    private byte[] suiteBytes;

    /**
     * The compression_methods as sent or received, one byte per method; a received list must hold
     * at least one entry.
     */
    private byte[] compressionMethods;

    // the whole message, header included
    protected byte[] encoded;

    /**
     * Creates a new uninitialised instance, to be filled by read.
     */
    public ClientHello() {
    }

    /**
     * Creates a TLS 1.2 ClientHello. The extensions it sends are added to the context's entries,
     * so the context holds everything the client sent.
     */
    public ClientHello(List<ProtocolVersion> versions, byte[] random, byte[] sessionId,
            List<CipherSuite> suites, SuiteBMode suiteBMode, byte[] renegVerifyData,
            HandshakeContext hc) {
        this(random, sessionId, suites);
        // When there is no verify data, an empty renegotiated_connection is sent instead.
        hc.addEntry(new RenegotiationInfoExtension(renegVerifyData == null ? new byte[0] : renegVerifyData));
        hc.addEntry(new SignatureAlgorithmsExtension(suiteBMode));
        addConfiguredExtensions(hc);
        addTls12Extensions(hc);
        // The curves and point formats go with ECC suites only.
        if (CipherSuite.containsEms(suites)) {
            hc.addEntry(new SuiteBGroupsExtension(suiteBMode));
            hc.addEntry(new EcPointFormatsExtension());
        }
        // Encoding must come last, because only the entries added to the context before this call
        // are written, in the order of getSortedEntries.
        encode(hc.getSortedEntries());
    }

    /**
     * Sets the fields every sent ClientHello shares. The version field is always 0x0303, also for
     * TLS 1.3 (RFC 8446 section 4.1.2).
     */
    protected ClientHello(byte[] random, byte[] sessionId, List<CipherSuite> suites) {
        this.clientVersion = ProtocolVersion.TLS_1_2.getCode();
        this.random = ArrayCopier.copy(random);
        this.sessionId = ArrayCopier.copy(sessionId);
        this.suiteBytes = CipherSuite.toIdBytes(suites);
        this.compressionMethods = NULL_COMPRESSION.clone();
    }

    /**
     * Copies a parsed ClientHello.
     */
    protected ClientHello(ClientHello hello) {
        // The fields are assigned by reference, so the copy shares its arrays, encoded bytes
        // included, with the source. Only the extension map gets its own entries, through putAll.
        this.clientVersion = hello.clientVersion;
        this.random = hello.random;
        this.sessionId = hello.sessionId;
        this.suiteBytes = hello.suiteBytes;
        this.compressionMethods = hello.compressionMethods;
        this.encoded = hello.encoded;
        this.extensions.putAll(hello.extensions);
        // The body length is copied as well, so any header written from the copy agrees with the
        // source.
        setBodyLength(hello.getBodyLength());
    }

    /**
     * Adds the extensions that SecurityProperties switches on: server_name for the names set with
     * SSLParameters.setServerNames (none when that list is empty), else for the peer host; and
     * max_fragment_length.
     */
    protected static void addConfiguredExtensions(HandshakeContext hc) {
        List<SniServerName> serverNames = hc.getServerNames();
        // A non-null list of names set by the application takes priority even when it is empty,
        // and an empty list then suppresses server_name altogether. Only a null list falls back to
        // the peer host.
        if (SecurityProperties.isClientServerNameIndicationEnabled() && serverNames != null) {
            if (!serverNames.isEmpty()) {
                hc.addEntry(new ClientServerNameExtension(serverNames));
            }
        } else if (SecurityProperties.isClientServerNameIndicationEnabled() && hc.getHost() != null) {
            hc.addEntry(new ClientServerNameExtension(hc.getHost()));
        }
        if (SecurityProperties.isClientMaxFragmentLengthEnabled()) {
            hc.addEntry(new TlsMaxFragmentLengthExtension(SecurityProperties.getClientMaxFragmentLength()));
        }
    }

    /**
     * Adds the TLS 1.2 extensions that SecurityProperties switches on: truncated_hmac and
     * extended_master_secret.
     */
    protected static void addTls12Extensions(HandshakeContext hc) {
        if (SecurityProperties.isClientTruncatedHmacEnabled()) {
            hc.addEntry(new TruncatedHmacExtension());
        }
        if (SecurityProperties.isUseExtendedMasterSecret()) {
            hc.addEntry(new ExtendedMasterSecretExtension());
        }
    }

    /**
     * Encodes the whole message with the extensions allowed in a ClientHello.
     */
    protected void encode(List<TlsExtension> handlers) {
        byte[] extensionBytes = ExtensionFactory.encodeExtensions(handlers, HandshakeType.CLIENT_HELLO);
        // 2 bytes version + 32 bytes random, then the four vectors with their lengths
        setBodyLength(2 + RANDOM_LENGTH + 1 + sessionId.length + 2 + suiteBytes.length
                + 1 + compressionMethods.length + 2 + extensionBytes.length);
        ByteBuffer buffer = newBuffer();
        writeHeader(buffer);
        TlsCodec.writeUint16(buffer, clientVersion);
        buffer.put(random);
        TlsCodec.writeVector8(buffer, sessionId);
        TlsCodec.writeVector16(buffer, suiteBytes);
        TlsCodec.writeVector8(buffer, compressionMethods);
        TlsCodec.writeVector16(buffer, extensionBytes);
        // The buffer's whole array becomes the stored message, header plus body, and write later
        // sends it unchanged.
        encoded = buffer.array();
    }

    /**
     * Returns the offered suites this implementation knows, in the client's order.
     */
    public List<CipherSuite> getCipherSuites() {
        // Each suite is two bytes; an odd trailing byte would be dropped by the integer division,
        // and read already rejects odd lengths.
        byte[][] ids = new byte[suiteBytes.length / 2][];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new byte[] {suiteBytes[2 * i], suiteBytes[2 * i + 1]};
        }
        return CipherSuite.fromIdBytes(ids);
    }

    /**
     * Returns true when the offered suites include TLS_EMPTY_RENEGOTIATION_INFO_SCSV (RFC 5746).
     */
    public boolean isSecureRenegotiation() {
        byte[] scsv = CipherSuite.RENEGO_SCSV.getIdBytes();
        // Scans the suite ids in pairs, and the i + 1 bound stops the loop before a lone trailing
        // byte.
        for (int i = 0; i + 1 < suiteBytes.length; i += 2) {
            if (suiteBytes[i] == scsv[0] && suiteBytes[i + 1] == scsv[1]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.CLIENT_HELLO;
    }

    @Override
    public void read(ByteBuffer src) {
        // The start position is kept so that the received bytes, header included, can be copied
        // out after parsing.
        int start = src.position();
        readHeader(src);
        try {
            clientVersion = TlsCodec.readUint16(src);
            random = new byte[RANDOM_LENGTH];
            src.get(random);
            sessionId = TlsCodec.readVector8(src);
            suiteBytes = TlsCodec.readVector16(src);
            compressionMethods = TlsCodec.readVector8(src);
        } catch (BufferUnderflowException e) {
            // A body too short for any fixed field or vector ends the handshake with a
            // decode_error alert rather than a raw buffer exception.
            throw new AlertException("Malformed ClientHello", e, AlertDescription.DECODE_ERROR);
        }
        // Enforces bounds that the length prefixes alone do not: at most 32 session id bytes, at
        // least one whole two-byte suite, and at least one compression method. A suite length of
        // 5, for example, is rejected as odd.
        if (sessionId.length > 32 || suiteBytes.length < 2 || suiteBytes.length % 2 != 0
                || compressionMethods.length < 1) {
            throw new AlertException("Malformed ClientHello", AlertDescription.DECODE_ERROR);
        }
        // Extensions are optional, so a hello that ends right after compression_methods leaves the
        // extensions map empty.
        if (src.hasRemaining()) {
            ExtensionFactory.parseExtensions(src, extensions);
        }
        // The copy uses absolute get calls, so the buffer position stays at the end of the message
        // for the caller.
        encoded = new byte[src.position() - start];
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = src.get(start + i);
        }
        logMessage(true);
    }

    @Override
    public void write(ByteBuffer dst) {
        dst.put(encoded);
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            Debug.println((inbound ? "***READ " : "***WRITE ") + getHandshakeType());
            Debug.println("ProtocolVersion: " + ProtocolVersion.fromCode(clientVersion));
            Debug.println("Client Random", random, true);
            Debug.println("Session ID", sessionId, true);
            Debug.println("Cipher Suites", suiteBytes, true);
            // Only the extension type numbers are logged, not their contents.
            for (Integer type : extensions.keySet()) {
                Debug.println("Recv Extension Type : " + type);
            }
        }
    }

    @Override
    protected TlsExtension createExtension(Integer type) {
        // The cases are extension type codes, for example 0x2b for supported_versions and 0xff01
        // for renegotiation_info; any type not listed gives null, so no handler is created for it
        // here.
        switch (type.intValue()) {
        case 0x0:
            return new ServerNameExtension();
        case 0x1:
            return new TlsMaxFragmentLengthExtension();
        case 0x4:
            return new TruncatedHmacExtension();
        case 0x5:
            return new CertificateStatusRequestExtension();
        case 0xa:
            return new SuiteBGroupsExtension();
        case 0xb:
            return new EcPointFormatsExtension();
        case 0xd:
            return new SignatureAlgorithmsExtension();
        case 0x17:
            return new ExtendedMasterSecretExtension();
        case 0x1c:
            return new TlsRecordSizeLimitExtension();
        case 0x29:
            return new ClientPreSharedKeyExtension();
        case 0x2b:
            return new ClientSupportedVersionsExtension();
        case 0x2c:
            return new CookieExtension();
        case 0x2d:
            return new PskKeyExchangeModesExtension();
        case 0x2f:
            return new CertificateAuthoritiesExtension();
        case 0x32:
            return new SignatureAlgorithmsCertExtension();
        case 0x33:
            return new KeyShareClientHelloExtension();
        case 0xff01:
            return new RenegotiationInfoExtension();
        default:
            return null;
        }
    }
}
