/*
 * Converts between hello extension objects and wire bytes. encodeExtensions concatenates the
 * encodings of the extensions allowed in a message type. parseExtensions splits a received block
 * into raw bodies by type, and the create methods map a type code to a fresh parse instance.
 * checkServerHelloExtensions compares the types a ServerHello carries with the entries the client
 * context sent.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.TlsCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Encodes, parses and creates hello extensions.
 */
public final class ExtensionFactory {

    private ExtensionFactory() {
    }

    /**
     * Returns the concatenated encodings of the handlers that may appear in a message of the given
     * type. Handlers with nothing encoded are skipped. The result has no outer length and is empty,
     * never null, when nothing is written.
     */
    public static byte[] encodeExtensions(List<TlsExtension> handlers, HandshakeType type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (handlers != null) {
            for (TlsExtension handler : handlers) {
                // Skips handlers with nothing encoded and handlers that do not belong in this
                // message type, such as a client-only extension when building a server message.
                if (handler.getEncodedLength() == -1 || !handler.acceptMessage(type)) {
                    continue;
                }
                byte[] encoded = handler.getBytes();
                if (encoded != null) {
                    out.write(encoded, 0, encoded.length);
                }
            }
        }
        // The caller adds the outer 2-byte length.
        return out.toByteArray();
    }

    /**
     * Reads an extension block (a 2-byte length, then entries of a 2-byte type and a 2-byte length
     * body) into the map, type to body. Reads no byte past the block.
     */
    public static void parseExtensions(ByteBuffer buffer, Map<Integer, byte[]> extensions) {
        try {
            int blockLength = TlsCodec.readUint16(buffer);
            // Checked before looping, so a declared length longer than the message is a
            // decode_error and never an underflow.
            if (blockLength > buffer.remaining()) {
                throw new AlertException("Extensions block runs past the message", AlertDescription.DECODE_ERROR);
            }
            int end = buffer.position() + blockLength;
            // Example: the bytes 00 04 00 17 00 00 give blockLength 4, then type 0x17 with an
            // empty body, and stop exactly at end.
            while (buffer.position() < end) {
                int type = TlsCodec.readUint16(buffer);
                byte[] body = TlsCodec.readVector16(buffer);
                // A repeated type overwrites the earlier body, so only the last one is kept.
                extensions.put(Integer.valueOf(type), body);
            }
            // An entry whose body crosses end leaves the position past it, and this check catches
            // that.
            if (buffer.position() != end) {
                throw new AlertException("Extension runs past the extensions block", AlertDescription.DECODE_ERROR);
            }
        } catch (RuntimeException e) {
            // Alerts raised above pass through unchanged; any other runtime failure, such as a
            // buffer underflow, becomes decode_error.
            if (e instanceof AlertException) {
                throw e;
            }
            throw new AlertException("Malformed extensions block", e, AlertDescription.DECODE_ERROR);
        }
    }

    /**
     * Returns a new parse instance for an extension received from a server (ServerHello,
     * EncryptedExtensions, CertificateRequest), or null for a type with no class.
     */
    public static TlsExtension createServerHelloExtension(Integer type) {
        // Returns a new instance on each call, so parse state is never shared between messages.
        // Codes without a case give null.
        switch (type.intValue()) {
        case 0x0:
            return new EmptyServerNameExtension();
        case 0x1:
            return new TlsMaxFragmentLengthExtension();
        case 0x4:
            return new TruncatedHmacExtension();
        case 0x5:
            return new CertificateStatusRequestExtension();
        case 0xa:
            return new SupportedGroupsExtension();
        case 0xb:
            return new EcPointFormatsExtension();
        case 0xd:
            return new SignatureAlgorithmsExtension();
        case 0x17:
            return new ExtendedMasterSecretExtension();
        case 0x1c:
            return new TlsRecordSizeLimitExtension();
        case 0x29:
            return new PreSharedKeyExtension();
        case 0x2b:
            return new SupportedVersionsExtension();
        case 0x2c:
            return new CookieExtension();
        case 0x2f:
            return new CertificateAuthoritiesExtension();
        case 0x32:
            return new SignatureAlgorithmsCertExtension();
        case 0x33:
            return new ServerKeyShareExtension();
        case 0xff01:
            return new RenegotiationInfoExtension();
        default:
            return null;
        }
    }

    /**
     * Returns a new parse instance for an extension of a TLS 1.3 CertificateEntry, or null.
     */
    public static TlsExtension createCertificateExtension(Integer type) {
        // Only status_request is recognised inside a CertificateEntry.
        if (type.intValue() == TlsExtensionType.STATUS_REQUEST.getCode()) {
            return new StatusRequestExtension();
        }
        return null;
    }

    /**
     * Rejects, with alert 110 (unsupported_extension), a ServerHello extension of a type the client
     * did not send (RFC 5246 section 7.4.1.4, RFC 8446 section 4.2). A cookie is allowed in a
     * HelloRetryRequest, which arrives as a ServerHello.
     */
    public static void checkServerHelloExtensions(HandshakeContext context, ServerHello serverHello) {
        // A HelloRetryRequest is a ServerHello whose random equals the fixed HelloRetryRequest
        // value.
        boolean helloRetry = Arrays.equals(HelloRetryRequest.getHelloRetryRandom(),
                serverHello.getRandom());
        for (Integer type : serverHello.extensions.keySet()) {
            // A cookie in a HelloRetryRequest is skipped before the sent check, because it may be
            // present without having been sent.
            if (helloRetry && type.intValue() == TlsExtensionType.COOKIE.getCode()) {
                continue;
            }
            boolean sent = false;
            // Scans the extensions this side sent for each received type, so the cost grows with
            // the product of the two counts.
            for (TlsExtension entry : context.getSortedEntries()) {
                if (entry.getExtensionType().getCode() == type.intValue()) {
                    sent = true;
                    break;
                }
            }
            // The first unsolicited type found aborts the handshake; the types after it are not
            // checked.
            if (!sent) {
                throw new AlertException("Unsolicited extension in ServerHello: " + type,
                        AlertDescription.UNSUPPORTED_EXTENSION);
            }
        }
    }
}
