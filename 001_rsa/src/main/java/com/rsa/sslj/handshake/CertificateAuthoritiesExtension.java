/*
 * Encodes and decodes a list of X.500 distinguished names as a TLS extension used in TLS 1.3
 * ClientHello and CertificateRequest. The list constructor encodes at once into the inherited data
 * buffer. decode rebuilds the list from received bytes and turns every parse failure into an
 * ILLEGAL_PARAMETER alert.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class CertificateAuthoritiesExtension extends ExtensionBase {
    private static final int LIST_LENGTH_SIZE = 2;
    private static final int NAME_LENGTH_SIZE = 2;
    private static final int MIN_NAME_LENGTH = 1;
    /**
     * One 2-byte name length plus a name of at least one byte gives the smallest valid list, 3
     * bytes.
     */
    private static final int MIN_LIST_LENGTH = 3;
    private List<X500Principal> authorities;

    public CertificateAuthoritiesExtension() {
        super(TlsExtensionType.CERTIFICATE_AUTHORITIES);
        this.authorities = new ArrayList();
        this.version = ProtocolVersion.TLS_1_3;
    }

    /**
     * The given list is kept by reference and encoded at once, and a null or empty list is
     * refused.
     */
    public CertificateAuthoritiesExtension(List<X500Principal> authorities) {
        this();
        if (authorities == null || authorities.isEmpty()) {
            throw new IllegalArgumentException("The certificate authorities list can't be empty.");
        }
        this.authorities = authorities;
        this.encodeAuthorities();
    }

    private void encodeAuthorities() {
        List<byte[]> authorityElements = new ArrayList(this.authorities.size());
        int authoritiesLength = 0;
        for (X500Principal principal : this.authorities) {
            byte[] encodedAuthority = principal.getEncoded();
            authorityElements.add(encodedAuthority);
            // Each entry costs its 2-byte length prefix plus its DER bytes, so names of 50 and 70
            // bytes give 124, and the header then covers 126 with the outer 2-byte list length.
            authoritiesLength += 2 + encodedAuthority.length;
        }
        int offset = this.writeHeader(2 + authoritiesLength);
        ByteBuffer buffer = ByteBuffer.wrap(this.data);
        buffer.position(offset);
        TlsCodec.writeUint16(buffer, authoritiesLength);
        for (byte[] element : authorityElements) {
            TlsCodec.writeVector16(buffer, element);
        }
    }

    public List<X500Principal> getAuthorities() {
        return this.authorities;
    }

    @Override
    public void decode(byte[] extensionBytes) {
        this.authorities = new ArrayList();
        try {
            ByteBuffer buffer = ByteBuffer.wrap(extensionBytes);
            int listLength = TlsCodec.readUint16(buffer);
            if (listLength < MIN_LIST_LENGTH) {
                throw new AlertException("The certificate_authorities extension authorities list is too small", AlertDescription.ILLEGAL_PARAMETER);
            }
            // The list length must match exactly the bytes after it, so trailing or missing bytes
            // are refused before any name is parsed.
            if (listLength != buffer.remaining()) {
                throw new AlertException("Wrong certificate_authorities extension authorities length", AlertDescription.ILLEGAL_PARAMETER);
            }
            while (buffer.hasRemaining()) {
                int nameLength = TlsCodec.readUint16(buffer);
                if (nameLength < MIN_NAME_LENGTH) {
                    throw new AlertException("A certificate_authorities extension DistinguishedName is too small", AlertDescription.ILLEGAL_PARAMETER);
                }
                byte[] nameBytes = new byte[nameLength];
                // A name length past the end of the buffer makes get throw, and malformed DER
                // makes the X500Principal constructor throw, and both fall to the generic catch
                // below.
                buffer.get(nameBytes);
                this.authorities.add(new X500Principal(nameBytes));
            }
        } catch (AlertException e) {
            // Alerts raised above are rethrown as they are, so the generic catch does not replace
            // their message or description.
            throw e;
        } catch (Exception e) {
            throw new AlertException("Malformed certificate_authorities extension", e, AlertDescription.ILLEGAL_PARAMETER);
        }
    }

    @Override
    public boolean acceptMessage(HandshakeType handshakeType) {
        // Refused when the version is TLS 1.2, and the constructor starts it at TLS 1.3.
        return this.version != ProtocolVersion.TLS_1_2 && (handshakeType == HandshakeType.CLIENT_HELLO || handshakeType == HandshakeType.CERTIFICATE_REQUEST);
    }
}
