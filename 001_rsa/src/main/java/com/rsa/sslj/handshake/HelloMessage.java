/*
 * Shared state and extension handling for hello messages. Subclasses fill the extensions map while
 * parsing, keyed by extension type code. loadExtension turns one entry into a TlsExtension through
 * the subclass's createExtension and then decode. getExtensionList does the same for every entry,
 * and getExtensionData re-encodes the raw map into the wire block.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ArrayCopier;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common part of ClientHello and ServerHello: the random, the session id and the received
 * extensions, kept as type to body in the order they arrived.
 */
public abstract class HelloMessage extends HandshakeMessage {

    /** Length of the hello random. */
    protected static final int RANDOM_LENGTH = 32;

    protected byte[] random;

    protected byte[] sessionId;

    /**
     * LinkedHashMap keeps insertion order, so getExtensionList and getExtensionData both follow
     * the received order. A repeated type replaces the earlier body but keeps the first position.
     */
    protected final Map<Integer, byte[]> extensions = new LinkedHashMap<Integer, byte[]>();

    /**
     * Returns 32 bytes from the given random source.
     */
    public static byte[] generateRandom(SecureRandom secureRandom) {
        byte[] random = new byte[RANDOM_LENGTH];
        secureRandom.nextBytes(random);
        return random;
    }

    public byte[] getRandom() {
        return ArrayCopier.copy(random);
    }

    public byte[] getSessionId() {
        return ArrayCopier.copy(sessionId);
    }

    /**
     * Returns a handler for the received extension of the given type, filled from its body, or
     * null if the extension is absent or has no class.
     */
    public TlsExtension loadExtension(Integer type) {
        // An extension present with an empty body maps to a zero-length array, not null, so it
        // still reaches decode.
        byte[] body = extensions.get(type);
        if (body == null) {
            return null;
        }
        // Unknown types get null from createExtension and are skipped silently, not rejected.
        TlsExtension handler = createExtension(type);
        if (handler != null) {
            handler.decode(body);
        }
        return handler;
    }

    /**
     * Returns a handler for every received extension that has a class, each set to the TLS 1.3
     * rules.
     */
    public List<TlsExtension> getExtensionList() {
        List<TlsExtension> handlers = new ArrayList<TlsExtension>();
        for (Integer type : extensions.keySet()) {
            TlsExtension handler = loadExtension(type);
            if (handler != null) {
                // The version is set after decode, so it affects later acceptMessage checks such
                // as those in ExtensionValidator and not the parsing itself.
                handler.setVersion(ProtocolVersion.TLS_1_3);
                handlers.add(handler);
            }
        }
        return handlers;
    }

    /**
     * Returns the received extensions as an extension block: a 2-byte total length followed by the
     * entries.
     */
    public byte[] getExtensionData() {
        int length = 0;
        for (byte[] body : extensions.values()) {
            // Each entry takes 2 bytes of type, 2 bytes of length and then the body. For example,
            // one 3-byte body gives a length of 7 and a 9-byte result.
            length += 4 + body.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(2 + length);
        buffer.putShort((short) length);
        for (Map.Entry<Integer, byte[]> entry : extensions.entrySet()) {
            buffer.putShort((short) entry.getKey().intValue());
            buffer.putShort((short) entry.getValue().length);
            buffer.put(entry.getValue());
        }
        return buffer.array();
    }

    /**
     * Returns a new parse instance for an extension of this message, or null for an unknown type.
     */
    protected abstract TlsExtension createExtension(Integer type);
}
