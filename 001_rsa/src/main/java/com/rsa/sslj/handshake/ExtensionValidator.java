/*
 * Enforces which extensions may appear in received handshake messages, and throws AlertException
 * instead of returning a status. validateResponse handles server replies: each received extension
 * must match a type in the list the client sent, and a cookie in a HelloRetryRequest is the one
 * type allowed without a match. Each extension's own acceptMessage then decides whether the
 * message type permits it. validateRequest runs the same acceptMessage test for CertificateRequest
 * and also requires signature_algorithms. In both methods the first failing extension, in received
 * order, chooses the alert.
 */
package com.rsa.sslj.handshake;

import java.util.List;

/**
 * Checks received extensions against the rules of RFC 8446 section 4.2.
 */
public final class ExtensionValidator {

    /** The server messages whose extensions a client checks. */
    public enum ServerMessageType {
        SH(HandshakeType.SERVER_HELLO),
        HRR(HandshakeType.HELLO_RETRY_REQUEST),
        EE(HandshakeType.ENCRYPTED_EXTENSIONS);

        /**
         * The handshake type handed to each extension's acceptMessage, so the per-extension rules
         * only ever see HandshakeType values and never this enum.
         */
        private final HandshakeType handshakeType;

        private ServerMessageType(HandshakeType handshakeType) {
            this.handshakeType = handshakeType;
        }
    }

    /** The client-bound requests whose extensions are checked. */
    public enum ClientMessageType {
        CR
    }

    private ExtensionValidator() {
    }

    /**
     * Each received extension must be of a type the client sent (a cookie in a HelloRetryRequest
     * excepted) and must be allowed in the message; otherwise alert 110, unsupported_extension.
     */
    public static void validateResponse(List<TlsExtension> sent, List<TlsExtension> received,
            ServerMessageType messageType) {
        for (TlsExtension extension : received) {
            TlsExtensionType type = extension.getExtensionType();
            // Starts true only for a cookie in an HRR, and the loop below can only turn it on. An
            // empty sent list therefore rejects every other received type. Example: sent
            // {key_share}, received a cookie in an SH, which gives alert 110.
            boolean solicited = messageType == ServerMessageType.HRR && type == TlsExtensionType.COOKIE;
            for (TlsExtension entry : sent) {
                if (entry.getExtensionType() == type) {
                    solicited = true;
                    break;
                }
            }
            if (!solicited) {
                throw new AlertException("Extension " + type + " was not requested",
                        AlertDescription.UNSUPPORTED_EXTENSION);
            }
            // Runs only after the solicitation check, so an extension that is both unrequested and
            // disallowed always reports "was not requested".
            if (!extension.acceptMessage(messageType.handshakeType)) {
                throw new AlertException("Extension " + type + " is not allowed in "
                        + messageType.handshakeType, AlertDescription.UNSUPPORTED_EXTENSION);
            }
        }
    }

    /**
     * Each extension of a CertificateRequest must be allowed there, else alert 110, and
     * signature_algorithms must be present, else alert 109, missing_extension.
     */
    public static void validateRequest(List<TlsExtension> received, ClientMessageType messageType) {
        boolean hasSignatureAlgorithms = false;
        for (TlsExtension extension : received) {
            if (!extension.acceptMessage(HandshakeType.CERTIFICATE_REQUEST)) {
                throw new AlertException("Extension " + extension.getExtensionType()
                        + " is not allowed in CertificateRequest", AlertDescription.UNSUPPORTED_EXTENSION);
            }
            if (extension.getExtensionType() == TlsExtensionType.SIGNATURE_ALGORITHMS) {
                hasSignatureAlgorithms = true;
            }
        }
        // An empty received list reaches this point with the flag still false, so it ends in
        // missing_extension and not in success.
        if (!hasSignatureAlgorithms) {
            throw new AlertException("No signature_algorithms extension in CertificateRequest",
                    AlertDescription.MISSING_EXTENSION);
        }
    }
}
