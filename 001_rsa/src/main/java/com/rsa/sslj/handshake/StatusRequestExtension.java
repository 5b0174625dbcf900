/*
 * Carries a certificate status body, such as an OCSP response, as a status_request extension in a
 * Certificate message. The byte-array constructor builds and encodes an OCSP body for sending. The
 * no-argument constructor leaves an empty body for decode to fill.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public class StatusRequestExtension extends ExtensionBase {
    private final CertificateStatusMessage.CertificateStatusBody statusBody;

    public StatusRequestExtension() {
        super(TlsExtensionType.STATUS_REQUEST);
        this.statusBody = new CertificateStatusMessage.CertificateStatusBody();
    }

    public StatusRequestExtension(byte[] ocspByte) {
        super(TlsExtensionType.STATUS_REQUEST);
        this.statusBody = new CertificateStatusMessage.CertificateStatusBody(CertificateStatusMessage.StatusType.OCSP, ocspByte);
        this.encodeStatus();
    }

    private void encodeStatus() {
        // The header is sized from the body's own encoded length, and the body is written right
        // after it.
        int off = this.writeHeader(this.statusBody.encodedLength());
        ByteBuffer buf = ByteBuffer.wrap(this.data);
        buf.position(off);
        this.statusBody.write(buf);
    }

    @Override
    public void decode(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        this.statusBody.read(buf);
        // Bytes left over after the body is read are a DECODE_ERROR.
        if (buf.hasRemaining()) {
            throw new AlertException("status_request extension too long", AlertDescription.DECODE_ERROR);
        }
    }

    @Override
    public boolean acceptMessage(HandshakeType type) {
        return type == HandshakeType.CERTIFICATE;
    }

    public CertificateStatusMessage.StatusType getStatusType() {
        return this.statusBody.getStatusType();
    }

    public byte[] getResponseBytes() {
        return this.statusBody.getResponse();
    }
}
