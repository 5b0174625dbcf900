/*
 * Carries the extensions block that a server sends after its hello. For sending, the constructor
 * pre-encodes a list and sets the body length. For receiving, read stores the raw extension bytes
 * by type code. getExtensions builds fresh TlsExtension objects from that map on every call, marks
 * them as TLS 1.3 and skips types the factory does not know.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encrypted extensions post Server hello.
 */
public class EncryptedExtensions extends HandshakeMessage {

    /**
     * Set only by the sending constructor. It is null after read, so write then emits the header
     * alone.
     */
    private byte[] extensionBytes;
    /**
     * Raw received payloads keyed by type code, filled only by read.
     */
    private final Map<Integer, byte[]> extensionMap = new HashMap<>(12);

    public EncryptedExtensions() {
    }

    public EncryptedExtensions(final List<TlsExtension> extensions) {
        extensionBytes = ExtensionFactory.encodeExtensions(extensions, HandshakeType.ENCRYPTED_EXTENSIONS);
        // The 2 covers the 16-bit length prefix. For example, 14 bytes of extensions give a body
        // of 16.
        final int bodyLength = 2 + extensionBytes.length;
        setBodyLength(bodyLength);
    }

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.ENCRYPTED_EXTENSIONS;
    }

    public List<TlsExtension> getExtensions() {
        // New handler objects are built on every call, so changes to the returned list or its
        // elements are not kept.
        final List<TlsExtension> extensions = new ArrayList<>();
        // Convert map of extensions to extension handlers.
        for (final Map.Entry<Integer, byte[]> extension : extensionMap.entrySet()) {
            final TlsExtension extensionHandler = ExtensionFactory.createServerHelloExtension(extension.getKey());
            if (extensionHandler != null) {
                extensionHandler.decode(extension.getValue());
                extensionHandler.setVersion(ProtocolVersion.TLS_1_3);
                extensions.add(extensionHandler);
            }
        }
        return extensions;
    }

    @Override
    public void read(ByteBuffer bb) {
        readHeader(bb);

        // An empty body leaves the map empty, and getExtensions then returns an empty list.
        if (bb.hasRemaining()) {
            ExtensionFactory.parseExtensions(bb, extensionMap);
        }

        logMessage(true);
    }

    @Override
    public void write(ByteBuffer dst) {
        writeHeader(dst);

        // write extensions
        if (extensionBytes != null) {
            TlsCodec.writeVector16(dst, extensionBytes);
        }
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            String message = inbound ? "***READ " : "***WRITE ";
            message += "EncryptedExtensions";
            Debug.println(message);
            if (extensionBytes != null) {
                Debug.println("Extensions", extensionBytes, true);
            }
        }
    }
}
