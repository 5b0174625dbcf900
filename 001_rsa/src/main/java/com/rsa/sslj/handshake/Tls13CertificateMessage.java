/*
 * Encodes and decodes the TLS 1.3 Certificate message. The sending constructor wraps each
 * certificate in a CertificateEntry and precomputes the body length from the entry sizes, which
 * write later splits back into the list length. The parsing path reads entries until the declared
 * list length is used up and rebuilds the certificate array from them. Only the first entry
 * carries extensions, and that is where getOcspResponse looks for a stapled OCSP response.
 */
package com.rsa.sslj.handshake;

import com.rsa.jcp.OCSPWithResponseParameters;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The TLS 1.3 Certificate message (RFC 8446 section 4.4.2): certificate_request_context&lt;0..255&gt;
 * and certificate_list&lt;0..2^24-1&gt; of CertificateEntry. The extensions go with the end-entity
 * entry.
 */
public class Tls13CertificateMessage extends CertificateMessage {

    /**
     * Set by the sending constructor or by read.
     */
    private byte[] requestContext;
    private List<CertificateEntry> entries = new ArrayList<CertificateEntry>();

    /**
     * Creates an instance to parse a received message.
     */
    public Tls13CertificateMessage(JsafeJCE jsafe) {
        super(jsafe);
    }

    /**
     * Creates an instance to send the chain, end-entity certificate first.
     */
    public Tls13CertificateMessage(byte[] requestContext, X509Certificate[] chain,
            List<TlsExtension> extensions) throws CertificateEncodingException {
        this.requestContext = requestContext;
        this.certificates = chain;
        int listLength = 0;
        for (int i = 0; i < chain.length; i++) {
            // Only index 0, the end-entity certificate, gets the extensions; the others are
            // encoded with none.
            CertificateEntry entry = new CertificateEntry(chain[i], i == 0 ? extensions : null);
            entries.add(entry);
            listLength += entry.getEncodedLength();
        }
        // The body is 1 length byte, the context, 3 length bytes, then the entries. An empty
        // context and two entries of 800 and 1000 bytes give 1 + 0 + 3 + 1800 = 1804.
        setBodyLength(1 + requestContext.length + 3 + listLength);
    }

    /**
     * Returns the OCSP response stapled to the end-entity certificate, or null.
     */
    public OCSPWithResponseParameters getOcspResponse() {
        // An empty certificate_list has no end-entity entry, so there is nothing to look up.
        if (entries.isEmpty()) {
            return null;
        }
        StatusRequestExtension status = (StatusRequestExtension) entries.get(0)
                .getExtension(TlsExtensionType.STATUS_REQUEST);
        return status == null ? null : new OCSPWithResponseParameters(status.getResponseBytes());
    }

    @Override
    public void read(ByteBuffer buffer) {
        readHeader(buffer);
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        try {
            requestContext = TlsCodec.readVector8(buffer);
            // end is an absolute buffer position: a list length of 1500 read at position 20 gives
            // 1520.
            int end = TlsCodec.readUint24(buffer) + buffer.position();
            while (buffer.position() < end) {
                CertificateEntry entry = new CertificateEntry();
                entry.readEntry(buffer, certificateFactory);
                entries.add(entry);
                chain.add(entry.getCertificate());
            }
        } catch (BufferUnderflowException e) {
            throw new AlertException("Malformed Certificate message", e, AlertDescription.DECODE_ERROR);
        }
        certificates = chain.toArray(new X509Certificate[0]);
        logMessage(true);
    }

    @Override
    public void write(ByteBuffer buffer) {
        writeHeader(buffer);
        TlsCodec.writeVector8(buffer, requestContext);
        // The list length is recomputed from the body length; for the example above, 1804 - 1 - 0
        // - 3 = 1800, matching what the constructor summed.
        TlsCodec.writeUint24(buffer, getBodyLength() - 1 - requestContext.length - 3);
        for (CertificateEntry entry : entries) {
            entry.writeEntry(buffer);
        }
    }

    @Override
    public void logMessage(boolean isRead) {
        if (Debug.isVerbose()) {
            Debug.println((isRead ? "***READ " : "***WRITE ") + "Certificate (TLS 1.3): ");
            Debug.println(this.certificates);
        }
    }
}
