/*
 * Builds and parses a status_request extension that carries a status type, a list of responder IDs
 * and opaque request extensions. The no-argument and version constructors produce an empty
 * extension. The list-and-nonce constructor sets the OCSP type and, when a nonce is given, builds
 * OCSP request extensions around it. Every constructor ends by encoding into the inherited data
 * buffer, and decode fills the same fields from received bytes.
 */
package com.rsa.sslj.handshake;

import com.rsa.jcp.OCSP;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CertificateStatusRequestExtension extends ExtensionBase {
    public static final int NONCE_LENGTH = 16;
    private static final int EXTENSION_LENGTH_SIZE = 2;
    private static final int RESPONDER_LENGTH_SIZE = 2;
    private static final int REQUEST_LENGTH_SIZE = 2;
    private CertificateStatusMessage.StatusType statusType;
    private List<byte[]> responderIds;
    private byte[] requestExtensions;
    /**
     * Holds the nonce in DER OCTET STRING form, not the raw bytes passed to the constructor.
     */
    private byte[] nonce;

    public CertificateStatusRequestExtension() {
        super(TlsExtensionType.STATUS_REQUEST);
        this.responderIds = new ArrayList();
        this.encodeData();
    }

    public CertificateStatusRequestExtension(ProtocolVersion version) {
        super(TlsExtensionType.STATUS_REQUEST);
        this.version = version;
        this.responderIds = new ArrayList();
        this.encodeData();
    }

    public CertificateStatusRequestExtension(List<byte[]> responderIds, byte[] nonce) {
        super(TlsExtensionType.STATUS_REQUEST);
        this.statusType = CertificateStatusMessage.StatusType.OCSP;
        // A null list becomes an empty one, so the encode loops can always iterate it.
        this.responderIds = responderIds != null ? responderIds : new ArrayList();
        if (nonce != null) {
            this.nonce = DerCodec.toBytes(new DerOctetString(nonce));
            List exts = new ArrayList(1);
            exts.add(OCSP.createNonceExtension(this.nonce));
            this.requestExtensions = OCSP.createRequestExtensions(exts);
        }
        this.encodeData();
    }

    private void encodeData() {
        // An extension with no type, no IDs and no request extensions is written as a header with
        // zero body bytes.
        if (this.isEmpty()) {
            this.writeHeader(0);
            return;
        }
        int ids = 0;
        for (byte[] id : this.responderIds) {
            ids += 2 + id.length;
        }
        // The body is 1 status-type byte, a 2-byte ID list length, the IDs, then a 2-byte
        // request-extensions length with its bytes: one 20-byte ID and no request extensions give
        // ids 22 and extLen 27.
        int extLen = 3 + ids + 2 + (this.requestExtensions == null ? 0 : this.requestExtensions.length);
        int offset = this.writeHeader(extLen);
        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        buffer.position(offset);
        buffer.put(this.statusType.getValue());
        TlsCodec.writeUint16(buffer, ids);
        for (byte[] id : this.responderIds) {
            TlsCodec.writeVector16(buffer, id);
        }
        TlsCodec.writeVector16(buffer, this.requestExtensions);
    }

    @Override
    public void decode(byte[] bytes) {
        // An empty body is accepted and leaves the extension empty.
        if (bytes.length == 0) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        try {
            byte statusTypeByte = buffer.get();
            this.statusType = CertificateStatusMessage.StatusType.fromValue(statusTypeByte);
            if (this.statusType == null) {
                if (Debug.isSsl()) {
                    Debug.println("Unsupported status_type in status_request extension: " + statusTypeByte);
                }
                // An unknown status type stops parsing here: the rest of the body is neither read
                // nor checked for trailing bytes, and statusType stays null.
                return;
            }
            int responderListLength = TlsCodec.readUint16(buffer);
            while (responderListLength > 0) {
                byte[] responder = TlsCodec.readVector16(buffer);
                if (responder.length == 0) {
                    throw new AlertException("Invalid CertificateStatusRequest ResponderID", AlertDescription.DECODE_ERROR);
                }
                // Each responder consumes its 2-byte length plus its bytes, and IDs are appended
                // to any already in the list.
                responderListLength -= 2 + responder.length;
                this.responderIds.add(responder);
            }
            byte[] requestExtensionBytes = TlsCodec.readVector16(buffer);
            // An empty request-extensions vector leaves requestExtensions null, so it reads the
            // same as an absent one.
            if (requestExtensionBytes.length > 0) {
                this.requestExtensions = requestExtensionBytes;
            }
        } catch (BufferUnderflowException e) {
            // Reading past the end of the body becomes a DECODE_ERROR alert.
            throw new AlertException("Malformed CertificateStatusRequest extension", e, AlertDescription.DECODE_ERROR);
        }
        if (buffer.hasRemaining()) {
            throw new AlertException("CertificateStatusRequest extension too long", AlertDescription.DECODE_ERROR);
        }
    }

    @Override
    public boolean acceptMessage(HandshakeType handshakeType) {
        // In TLS 1.2 it travels in ClientHello and ServerHello, and in any other version in
        // ClientHello and CertificateRequest.
        if (this.version == ProtocolVersion.TLS_1_2) {
            return handshakeType == HandshakeType.CLIENT_HELLO || handshakeType == HandshakeType.SERVER_HELLO;
        }
        return handshakeType == HandshakeType.CLIENT_HELLO || handshakeType == HandshakeType.CERTIFICATE_REQUEST;
    }

    public CertificateStatusMessage.StatusType getStatusType() {
        return this.statusType;
    }

    public List<byte[]> getResponderIds() {
        return this.responderIds;
    }

    public byte[] getRequestExtensions() {
        return this.requestExtensions;
    }

    public byte[] getNonce() {
        return this.nonce;
    }

    public boolean isEmpty() {
        return this.statusType == null && this.responderIds.isEmpty() && this.requestExtensions == null;
    }
}
