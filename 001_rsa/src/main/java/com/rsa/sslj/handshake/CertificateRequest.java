/*
 * Represents a CertificateRequest made of a request context with a one-byte length, followed by an
 * extensions block with a 16-bit length. The sending constructor copies the context, pre-encodes
 * the extensions and sets the body length that the inherited header writing uses. read parses the
 * header, the context and the raw extensions into extensionMap, and also turns known types into
 * TlsExtension objects. The signature-algorithm getters decode their lists lazily from that raw
 * map and cache them, so they only see what read stored.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertificateRequest extends HandshakeMessage {

    /**
     * On read, a fresh array is always allocated, and it is empty rather than null when the
     * context length is zero.
     */
    private byte[] requestContext;
    /**
     * The pre-encoded extension block for sending. It stays null for a read instance, so write and
     * logMessage skip it.
     */
    private byte[] extensionBytes;
    /**
     * Raw extension payloads keyed by type code. Only read fills this map.
     */
    private final Map<Integer, byte[]> extensionMap = new HashMap<>(12);
    private List<SignatureScheme> signatureAlgorithmsCert;
    private List<SignatureScheme> signatureAlgorithms;
    List<TlsExtension> extensions = new ArrayList<>();

    public CertificateRequest() {
    }

    public CertificateRequest(final byte[] requestContext, final List<TlsExtension> extensions) {
        // The clone keeps later changes to the caller's array out of the message.
        this.requestContext = requestContext.clone();

        if (extensions != null) {
            this.extensions = extensions;
        }

        this.extensionBytes = ExtensionFactory.encodeExtensions(extensions, HandshakeType.CERTIFICATE_REQUEST);

        // The body is the context length byte, the context, the extensions and their 16-bit
        // prefix. Example: a 32-byte context with 20 bytes of extensions gives 1 + 32 + 20 + 2 =
        // 55.
        final int bodyLength = 1 + requestContext.length + extensionBytes.length + 2;
        setBodyLength(bodyLength);
    }

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.CERTIFICATE_REQUEST;
    }

    public List<TlsExtension> getExtensions() {
        return extensions;
    }

    public TlsExtension getExtension(TlsExtensionType typeCode) {
        for (final TlsExtension extension : extensions) {
            if (extension.getExtensionType() == typeCode)
                return extension;
        }

        return null;
    }

    private Map<Integer, byte[]> getExtensionMap() {
        return extensionMap;
    }

    public List<SignatureScheme> getSignatureAlgorithmsCert() {
        // The list is decoded on the first call and cached. A payload missing from the map gives
        // an empty list, not null.
        if (signatureAlgorithmsCert == null) {
            final byte[] algorithms = getExtensionMap().get(TlsExtensionType.SIGNATURE_ALGORITHMS_CERT.getCode());
            if (algorithms == null) {
                signatureAlgorithmsCert = new ArrayList<>(0);
            } else {
                // The first two payload bytes are the list's own 16-bit length and are skipped.
                // Example: a 6-byte payload leaves 4 bytes, which is two 2-byte scheme codes.
                signatureAlgorithmsCert = SignatureScheme.fromCodes(algorithms, 2, algorithms.length - 2);
            }
        }
        return signatureAlgorithmsCert;
    }

    public List<SignatureScheme> getSignatureAlgorithms() {
        // Same lazy decode and cache as getSignatureAlgorithmsCert, but for the
        // signature_algorithms payload.
        if (signatureAlgorithms == null) {
            final byte[] algorithms = getExtensionMap().get(TlsExtensionType.SIGNATURE_ALGORITHMS.getCode());
            if (algorithms == null) {
                signatureAlgorithms = new ArrayList<>(0);
            } else {
                signatureAlgorithms = SignatureScheme.fromCodes(algorithms, 2, algorithms.length - 2);
            }
        }
        return signatureAlgorithms;
    }

    public byte[] getRequestContext() {
        return requestContext;
    }

    @Override
    public void read(ByteBuffer bb) {
        readHeader(bb);

        // read request context
        final int lengthRead = TlsCodec.readUint8(bb);
        // A zero length gives an empty array, so getRequestContext and write never see null after
        // a read.
        if (lengthRead > 0) {
            requestContext = new byte[lengthRead];
            bb.get(requestContext, 0, requestContext.length);
        } else {
            requestContext = new byte[0];
        }

        // read extensions, if any
        if (bb.hasRemaining()) {
            // The extensions block is optional. It is parsed only when bytes remain after the
            // context.
            ExtensionFactory.parseExtensions(bb, extensionMap);
            // Convert map of extensions to extension handlers.
            for (final Map.Entry<Integer, byte[]> extension : extensionMap.entrySet()) {
                // Type codes are mapped through the ServerHello extension factory. The raw payload
                // stays in extensionMap even when the type is skipped.
                TlsExtension extensionHandler = ExtensionFactory.createServerHelloExtension(extension.getKey());
                // An extension with no class, such as oid_filters, is skipped.
                if (extensionHandler == null) {
                    continue;
                }
                extensionHandler.decode(extension.getValue());
                // Decoded handlers are marked as TLS 1.3 before they are stored.
                extensionHandler.setVersion(ProtocolVersion.TLS_1_3);
                extensions.add(extensionHandler);
            }
        }

        logMessage(true);
    }

    @Override
    public void write(ByteBuffer dst) {
        writeHeader(dst);

        // write request context
        TlsCodec.writeUint8(dst, requestContext.length);
        // A zero-length context goes out as just the single length byte.
        if (requestContext.length > 0) {
            dst.put(requestContext, 0, requestContext.length);
        }

        // write extensions
        if (extensionBytes != null) {
            // writeVector16 adds the 16-bit length prefix. A read instance has null
            // extensionBytes, so nothing follows the context.
            TlsCodec.writeVector16(dst, extensionBytes);
        }
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            String message = inbound ? "***READ " : "***WRITE ";
            message += "CertificateRequest: ";
            Debug.println(message);
            Debug.println("Certificate request context", requestContext, true);
            if (extensionBytes != null) {
                Debug.println("Extensions", extensionBytes, true);
            }
        }
    }

}
