/*
 * Represents ServerHello: version, 32-byte random, session id, cipher suite, compression byte and
 * optional extensions. The sending constructor copies its inputs, pre-encodes the extensions and
 * computes the body length, and write always puts the TLS 1.2 code in the version field. read
 * accepts only the TLS 1.2 code there, then derives the effective protocol version from the cipher
 * suite. It stores the raw extensions in the inherited extensions map. createExtension maps a type
 * code through the ServerHello extension factory.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ArrayCopier;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Implements the ServerHello handshake message - contents of this consists of
 * protocolVersion, random, sessionId, cipherSuite, compression method and
 * extensions.
 */
public class ServerHello extends HelloMessage {

    // encoded extensions to send
    protected byte[] encodedExtensions;

    // the received message as encoded, for the transcript
    private byte[] messageBytes;

    // cipher suite
    private byte[] cipherSuite;

    // protocolVersion
    private int protocolVersion;

    /**
     * Creates a new uninitialised instance.
     */
    public ServerHello() {
    }

    /**
     * Creates a new instance.
     */
    public ServerHello(int version, byte[] session, byte[] cs,
            List<TlsExtension> extensionList, byte[] random) {
        // Kept for getProtocolVersion and logging. write ignores it.
        protocolVersion = version;
        this.random = ArrayCopier.copy(random);
        sessionId = ArrayCopier.copy(session);
        cipherSuite = ArrayCopier.copy(cs);
        // The encoding depends on the handshake type, so ServerHello extensions are encoded by
        // ServerHello rules.
        encodedExtensions = ExtensionFactory.encodeExtensions(extensionList,
                getHandshakeType());

        // length of the extensions block including its 2 byte length
        int extensionLength = 0;
        // An empty block contributes nothing and write then omits it entirely. Example: a 32-byte
        // session id with 10 bytes of extensions gives 35 + 32 + 2 + 1 + 12 = 82.
        if (encodedExtensions.length == 0) {
            extensionLength = 0;
        } else {
            extensionLength = 2 + encodedExtensions.length;
        }

        // 2 bytes version + 32 bytes random + 1 byte session id length, then
        // session id, 2 bytes cipher suite, 1 byte compression and extensions
        setBodyLength(35 + sessionId.length + 2 + 1 + extensionLength);
    }

    /**
     * sets a copy of the passed array as the encoded bytes of this message.
     *
     * @param encoded
     */
    public void setMessageBytes(byte[] encoded) {
        // Stores a copy, so later changes to the caller's array do not change the stored
        // transcript bytes.
        messageBytes = encoded.clone();
    }

    /**
     * returns the encoded bytes of this message instance if any.
     */
    public byte[] getMessageBytes() {
        // Null until setMessageBytes has been called.
        return messageBytes;
    }

    public byte[] getCipherSuite() {
        return cipherSuite;
    }

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.SERVER_HELLO;
    }

    /**
     * returns the TLS protocol version in use between the client and server.
     */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public void read(ByteBuffer src) {
        readHeader(src);

        // check protocol version
        int intVersion = TlsCodec.readUint16(src);
        // Any value other than the TLS 1.2 code in the version field ends the handshake with
        // handshake_failure.
        if (intVersion != ProtocolVersion.TLS_1_2.getCode()) {
            throw new AlertException("Unsupported protocol.", AlertDescription.HANDSHAKE_FAILURE);
        }

        // get Random
        random = new byte[32];
        // The random is always exactly 32 bytes.
        src.get(random, 0, 32);

        // get sessionId.
        int sessionIdLength = src.get();
        // The array is sized by the single length byte read just before it.
        sessionId = new byte[sessionIdLength];
        src.get(sessionId, 0, sessionId.length);

        // get cipherSuite - 2 bytes
        cipherSuite = new byte[2];
        src.get(cipherSuite, 0, cipherSuite.length);

        // Now that we have the cipher suite we check whether the 1.3 Version was
        // negotiated. An unknown suite is left for RecvServerHelloTask to reject.
        CipherSuite suite = CipherSuite.fromIdBytes(cipherSuite);
        // Example: a suite that supports TLS 1.3 sets the TLS 1.3 code even though the wire field
        // said TLS 1.2. An unknown suite, which is null here, falls back to the TLS 1.2 code.
        if (suite != null && suite.supportsVersion(ProtocolVersion.TLS_1_3)) {
            protocolVersion = ProtocolVersion.TLS_1_3.getCode();
        } else {
            protocolVersion = ProtocolVersion.TLS_1_2.getCode();
        }

        // compression methods.
        src.get();

        // Extensions are optional and are parsed only when bytes remain after the compression
        // byte.
        if (src.hasRemaining()) {
            ExtensionFactory.parseExtensions(src, extensions);
        }
        logMessage(true);
    }

    @Override
    public void write(ByteBuffer dst) {
        writeHeader(dst);
        // The version field is always the TLS 1.2 code, whatever protocolVersion holds.
        TlsCodec.writeUint16(dst, ProtocolVersion.TLS_1_2.getCode());
        // applies Random
        dst.put(random, 0, random.length);

        // session_id
        dst.put((byte)sessionId.length);
        // The length is written as one byte, followed by the session id bytes.
        dst.put(sessionId, 0, sessionId.length);

        // cipher_suite
        dst.put(cipherSuite, 0, cipherSuite.length);

        // compression_method is null
        dst.put((byte) 0);

        // write out any extension providers.
        if ((encodedExtensions != null) && (encodedExtensions.length > 0)) {
            // write out the extensions data

            TlsCodec.writeVector16(dst, encodedExtensions);
        }
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            Debug.println((inbound ? "***READ " : "***WRITE ") + "ServerHello");
            Debug.println("ProtocolVersion: " + ProtocolVersion.fromCode(protocolVersion));
            Debug.println("Server Random", random, true);
            Debug.println("Session ID", sessionId, true);
            if (encodedExtensions != null)
                Debug.println("Extensions", encodedExtensions, true);
            // Received extensions are logged by raw type code with their payloads.
            if (!extensions.isEmpty()) {
                for (Map.Entry<Integer, byte[]> entry : extensions.entrySet()) {
                    Debug.println("Recv Extension Type : " + entry.getKey());
                    Debug.println("Recv Extension Value", entry.getValue(), true);
                }
            }
        }

        // The chosen cipher suite is also printed when only cipher debugging is on.
        if (Debug.isCiphers() || Debug.isVerbose()) {
            Debug.println(String.format("ServerHello Cipher Suite: %s", CipherSuite.fromIdBytes(cipherSuite)));
        }
    }

    @Override
    protected TlsExtension createExtension(Integer type) {
        // Type codes map through the ServerHello extension factory, which returns null for types
        // it does not handle.
        return ExtensionFactory.createServerHelloExtension(type);
    }
}
