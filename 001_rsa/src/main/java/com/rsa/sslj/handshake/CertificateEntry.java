/*
 * Holds one certificate-plus-extensions entry of a certificate message, either built for sending
 * from an X509Certificate and an extension list, or filled in from received bytes. The sending
 * constructor encodes the certificate and the extensions up front and caches the total encoded
 * length. writeEntry then emits a 24-bit certificate length, the DER bytes, a 16-bit extensions
 * length and the extension bytes. The no-argument constructor leaves both encoded arrays empty,
 * and readEntry decodes the certificate and the known extensions into the certificate and
 * extensions fields. Reading and writing both test whether encodedCertificate is empty, so each
 * instance is used in one direction only.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an entry in a CertificateMessage.
 */
public final class CertificateEntry {

    /**
     * Width in bytes of the length field that precedes the DER certificate bytes.
     */
    private static final int LENGTH_PREFIX = 3;
    /**
     * Width in bytes of the length field that precedes the encoded extensions block.
     */
    private static final int EXTENSIONS_LENGTH_PREFIX = 2;

    /**
     * DER bytes to send. This array is empty for parsing instances, and readEntry and writeEntry
     * test that emptiness to choose which direction is allowed.
     */
    private final byte[] encodedCertificate;
    private X509Certificate certificate;
    private final byte[] encodedExtensions;
    /**
     * Extensions as objects. The sending constructor replaces this list, and readEntry refills it.
     */
    private List<TlsExtension> extensions = new ArrayList<>();
    /**
     * Cached result of computeEncodedLength. Only the sending constructor sets it, so it stays 0
     * for instances built for parsing.
     */
    private int encodedLength;

    /**
     * Constructor for use when parsing inbound data.
     */
    protected CertificateEntry() {
        encodedCertificate = new byte[0];
        encodedExtensions = new byte[0];
    }

    /**
     * Constructor for use when wanting to send a certificate entry.
     *
     * @param certificate The X509 certificate.
     * @param extensionList A List of TlsExtension based extensions to go with the certificate.
     * @throws CertificateEncodingException If there is a problem encoding the X509 certificate.
     */
    protected CertificateEntry(final X509Certificate certificate, final List<TlsExtension> extensionList)
            throws CertificateEncodingException {

        this.certificate = certificate;
        // Calling getEncoded here makes encoding failures surface at construction, as
        // CertificateEncodingException, rather than during writing.
        encodedCertificate = certificate.getEncoded();
        // A null list becomes an empty list, so getExtension and the encoder always have a list to
        // iterate.
        extensions = extensionList != null ? extensionList : new ArrayList<>();
        encodedExtensions = ExtensionFactory.encodeExtensions(extensions, HandshakeType.CERTIFICATE);
        // This must run after both encoded arrays are assigned, because the length is their sum
        // plus the two prefixes.
        encodedLength = computeEncodedLength();
    }

    /**
     * Returns the certificate part of this entry.
     *
     * @return the certificate.
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns the list of TlsExtension extensions associated with this entry.
     *
     * @return the extensions.
     */
    public List<TlsExtension> getExtensions() {
        return extensions;
    }

    /**
     * Returns the extension with the given type.
     *
     * @param typeCode the type code for the extension.
     * @return the extension with the given type, or <code>null</code> if the extension with that type is not present in the list.
     */
    public TlsExtension getExtension(final TlsExtensionType typeCode) {
        // A linear search that returns the first match in list order. A later duplicate of the
        // same type is never returned.
        for (final TlsExtension extension : extensions) {
            if (extension.getExtensionType() == typeCode)
                return extension;
        }

        // If we have got here then the desired extension is not in the list.
        return null;
    }

    /**
     * Returns the length of this entry once encoded - include certificate and extensions.
     *
     * @return the length of this entry.
     */
    public int getEncodedLength() {
        return encodedLength;
    }

    /**
     * Reads a CertificateEntry from the passed in input buffer.
     *
     * @param inputBuffer the input buffer that a CertificateEntry will be read from.
     * @param certificateFactory the factory to be used in reading a certificate.
     */
    public void readEntry(final ByteBuffer inputBuffer, final CertificateFactory certificateFactory) {

        // Only an instance from the no-argument constructor may read. A sending instance is
        // rejected with an internal_error alert.
        if (encodedCertificate.length > 0) {
            throw new AlertException("Invalid CertificateEntry state for reading", AlertDescription.INTERNAL_ERROR);
        }

        try {
            // Read in the certificate.
            final int encodedCertificateLength = TlsCodec.readUint24(inputBuffer);
            final byte[] certificateBytes = new byte[encodedCertificateLength];
            // get throws if fewer bytes remain than the declared length. The catch below reports
            // that as decode_error.
            inputBuffer.get(certificateBytes, 0, encodedCertificateLength);
            certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateBytes));

            // Read in the extensions if present.
            final Map<Integer, byte[]> extensionMap = new HashMap<>(2);
            // The raw extension payloads are keyed by type code, so the original order of the
            // extensions is not kept.
            ExtensionFactory.parseExtensions(inputBuffer, extensionMap);

            // Create RecordHandlers for extensions.
            extensions.clear();
            // The list was cleared just above, so reading again replaces the extensions rather
            // than adding to them.
            for (final Map.Entry<Integer, byte[]> entry : extensionMap.entrySet()) {
                final TlsExtension certExtension = ExtensionFactory.createCertificateExtension(entry.getKey());
                // A type the factory has no class for is skipped and only logged in verbose mode.
                // It does not fail the read.
                if (certExtension == null) {
                    if (Debug.isVerbose()) {
                        Debug.println("Unsupported Certificate extension type: " + entry.getKey());
                    }
                    continue;
                }
                certExtension.decode(entry.getValue());
                extensions.add(certExtension);
            }

        } catch (Exception exception) {
            // Any failure, such as a malformed certificate or a short buffer, becomes a
            // decode_error alert with the cause attached.
            throw new AlertException("Cannot read CertificateEntry.", exception, AlertDescription.DECODE_ERROR);
        }
    }

    /**
     * Writes a CertificateEntry to the passed in output buffer.
     *
     * @param outputBuffer the output buffer that a CertificateEntry will be written to.
     */
    public void writeEntry(final ByteBuffer outputBuffer) {
        // Writing needs the DER bytes from the sending constructor. A parsing instance is rejected
        // with internal_error.
        if (encodedCertificate.length == 0) {
            throw new AlertException("Invalid CertificateEntry state for writing", AlertDescription.INTERNAL_ERROR);
        }

        // Write the certificate to the output array.
        TlsCodec.writeUint24(outputBuffer, encodedCertificate.length);
        outputBuffer.put(encodedCertificate);

        // Write the extensions to the output array if any.
        TlsCodec.writeUint16(outputBuffer, encodedExtensions.length);
        // The 16-bit length is always written, so an entry without extensions still ends in two
        // zero bytes.
        if (encodedExtensions.length > 0) {
            outputBuffer.put(encodedExtensions);
        }
    }

    // Compute the encoded length of the certificate entry.
    private int computeEncodedLength() {
        // A parsing instance has no encoded certificate, so its length is reported as 0.
        if (encodedCertificate.length == 0)
            return 0;

        // Example: a 1000-byte certificate with 8 bytes of encoded extensions gives 3 + 1000 + 2 +
        // 8 = 1013 bytes.
        int encodedLength = 0;
        encodedLength += LENGTH_PREFIX;
        encodedLength += encodedCertificate.length;
        encodedLength += EXTENSIONS_LENGTH_PREFIX;
        encodedLength += encodedExtensions.length;

        return encodedLength;
    }

}
