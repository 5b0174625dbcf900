/*
 * Converts SSLSessionImpl objects to and from a DER SEQUENCE, so that SessionCacheContext can pass
 * sessions to an external cache as bytes and rebuild them on lookup. encodeSession writes a format
 * version first. It then writes the protocol version, cipher id, session id, master secret,
 * creation time, first peer certificate and context id, plus three extension values. decodeSession
 * reads the mandatory fields back by position and the optional ones by context tag. A schema
 * describing that layout is registered once when the class loads. When decoding fails, the leading
 * version integer is read again, so data in a newer format raises its own exception type rather
 * than a generic decoding error.
 */
package com.rsa.sslj.handshake;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/*
 * DER encoding/decoding for SSLSessionImpl objects.
 */
final class SessionCodec {
    
    /**
     * Written as the first SEQUENCE element by encodeSession, and, unboxed, the highest format
     * version that checkVersion accepts.
     */
    private static final Integer VERSION_ONE = 1;
    
    static {
        // encodeSession's value array follows this field order, with null for each OPTIONAL field
        // it leaves out, and decodeSession reads the mandatory fields by position, so changing an
        // entry means changing both methods.
        final StringBuffer v1Format = new StringBuffer()
                .append("SSLSession ::= SEQUENCE {")
                .append("  version                         INTEGER,")                
                .append("  ssl_version                     INTEGER,")
                .append("  cipher                          OCTET STRING,")             
                .append("  session_id                      OCTET STRING,")
                .append("  master_key                      OCTET STRING,")
                .append("  key_arg                    [0]  IMPLICIT OCTET STRING OPTIONAL,")
                .append("  time                       [1]  INTEGER OPTIONAL,")
                .append("  timeout                    [2]  INTEGER OPTIONAL,")
                .append("  peer_certificate           [3]  ANY OPTIONAL,")
                .append("  session_id_context         [4]  OCTET STRING OPTIONAL,")
                .append("  verify_result              [5]  INTEGER OPTIONAL,")
                .append("  tlsext_hostname            [6]  OCTET STRING OPTIONAL,")
                .append("  tlsext_tick_lifetime       [9]  OCTET STRING OPTIONAL,")
                .append("  tlsext_tick                [10] OCTET STRING OPTIONAL,")
                .append("  tlsext_truncated_hmac      [50] BOOLEAN OPTIONAL,")
                .append("  tlsext_maxfragment_length  [51] INTEGER OPTIONAL}");

        DerSchemaRegistry.register(SchemaType.SSL_SESSION, v1Format);
    }
    
    private SessionCodec() {
        // hide default constructor
    }
    
    /**
     * Convert session object to DER encoded bytes.
     *
     * @param session the session object
     * @return DER encoded bytes
     */
    static byte[] encodeSession(SSLSessionImpl session) {
        if (session == null) {
            return null;
        }
        // Every failure below, including a missing context id, leaves as EngineRuntimeException,
        // which SessionCacheContext.putSession catches and reports as an external cache error.
        try {
            // The context id is required because getExternalSession rejects any decoded session
            // whose resume data differs from the cache's own context id.
            if (session.getResumeData() == null) {
                throw new IllegalArgumentException("Session object does not have context id");
            }
                    
            X509Certificate clientCerts[] = session.peerCertificates;
            DerNode myNode = null;
            // Only the first certificate of the peer chain is stored, so decodeSession restores a
            // one-element chain.
            if (clientCerts != null && clientCerts.length > 0) {
                myNode = DerCodec.decode(DerEncoding.DER, clientCerts[0].getEncoded(), 0);
                myNode = myNode.child(DerCodec.contextTag(3));
            }
            
            // TLS host
            byte[] tlsHost = null;
            ServerNameExtension snExt = (ServerNameExtension) session.getState(TlsExtensionType.SERVER_NAME);
            // Only the first SNI name is kept, as its encoded bytes, and decodeSession reads those
            // bytes back as a UTF-8 host name.
            if (snExt != null && !snExt.getServerNames().isEmpty()) {
                SniServerName sniName = snExt.getServerNames().get(0);
                tlsHost = sniName.getEncoded();
            }
            
            // truncated hmac
            Boolean truncatedHmac = null;
            // Only the presence of this state matters; when it is absent the value stays null and
            // the field is omitted rather than written as false.
            if (session.getState(TlsExtensionType.TRUNCATED_HMAC) != null) {
                truncatedHmac = Boolean.TRUE;
            }
            
            // max fragment length
            Integer maxFragmentLength = null;
            TlsMaxFragmentLengthExtension maxFragmentLengthExt = (TlsMaxFragmentLengthExtension)
                    session.getState(TlsExtensionType.MAX_FRAGMENT_LENGTH);
            if (maxFragmentLengthExt != null) {
                maxFragmentLength = maxFragmentLengthExt.getLengthCode();
            }
            
            // create DER structure
            DerValue der = DerCodec.encode("SSLSession", new Object[] {
                VERSION_ONE,
                session.protocolVersion.getCode(),
                session.suite.getIdBytes(), //cipher
                session.getId(),   //session id
                session.getMasterSecret(), //master secret
                null,                           // key arg
                session.getCreationTime(), //time
                null,                          // timeout
                myNode, // peer cert
                session.getResumeData(), //context id
                null,                           // verify result
                tlsHost, // TLS host
                null,                           // ticket lifetime
                null,                           // ticket
                truncatedHmac,
                maxFragmentLength // max fragment length
                });
            
            return DerCodec.toBytes(der);
        } catch (Exception ex) {
            throw new EngineRuntimeException(ex);
        }
    }
    
    /**
     * Convert DER encoded bytes to a Session object. This does not attach the
     * session to any context.
     *
     * @param value DER encoded bytes
     * @return session object
     */
    static SSLSessionImpl decodeSession(byte[] value, FipsSslContextConfig cfg) {
        if (value == null) {
            return null;
        }
        try {
            DerNode dn = DerCodec.decode("SSLSession", value, 0);
            
            // Index 0 holds the format version and index 1 the protocol version, which is the
            // value handed to createSession.
            int version = ((DerInteger)dn.get(1)).intValue();
            
            byte[] cipherBytes = ((DerOctetString)dn.get(2)).getValue();
            byte[] sessionId = ((DerOctetString)dn.get(3)).getValue();
            
            CipherSuite cipher = CipherSuite.fromIdBytes(cipherBytes);
            
            SSLSessionImpl session = SSLSessionImpl.createSession(version, cipher, sessionId, null, 0);
            session.setMasterSecret(((DerOctetString)dn.get(4)).getValue());
            // The context id comes back from tag 4, so getExternalSession can compare it with the
            // cache's own id.
            session.setResumeData(((DerOctetString)dn.getOptional(DerCodec.contextTag(4))).getValue());            
            
            DerInteger time = (DerInteger)dn.getOptional(DerCodec.contextTag(1));
            // A missing time gives a creation time of 0, which SessionCacheContext.isExpired
            // treats as expired whenever the timeout is nonzero: with the one-day default, 0 +
            // 86400000 ms is long before the current clock.
            long timestamp = (time!=null) ? time.longValue() : 0L;
            session.setCreationTime(timestamp);
            
            DerCertificate certificate =
                    (DerCertificate)dn.getOptional(DerCodec.contextTag(3));
            
            if (certificate != null) {
                // The certificate is rebuilt from its stored encoding with the configured JCE
                // provider.
                CertificateFactory cf = CertificateFactory.getInstance("X.509", cfg.jceProvider);
                
                X509Certificate x509Certificate =
                        (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
                
                session.peerCertificates = new X509Certificate[] {
                    x509Certificate
                };
            }
            
            // host            
            DerOctetString hostOctet = (DerOctetString) dn.getOptional(DerCodec.contextTag(6));
            if (hostOctet != null) {
                String hostName = new String(hostOctet.getValue(), StandardCharsets.UTF_8);
                ClientServerNameExtension serverNameExt = new ClientServerNameExtension(hostName);
                session.putState(TlsExtensionType.SERVER_NAME, serverNameExt);
            }
            
            // truncated hmac
            DerBoolean truncatedHmac = (DerBoolean)dn.getOptional(DerCodec.contextTag(50));
            // Only an explicit true restores the extension, so false and an absent field behave
            // the same.
            if (truncatedHmac != null && truncatedHmac.getValue()) {
                TruncatedHmacExtension hmacExt = new TruncatedHmacExtension();
                session.putState(TlsExtensionType.TRUNCATED_HMAC, hmacExt);
            }
            
            // max fragment length
            DerInteger maxFragmentLength = (DerInteger)dn.getOptional(DerCodec.contextTag(51));
            if (maxFragmentLength != null) {
                TlsMaxFragmentLengthExtension mflExt = new TlsMaxFragmentLengthExtension(maxFragmentLength.intValue());
                session.putState(TlsExtensionType.MAX_FRAGMENT_LENGTH, mflExt);
            }
            
            return session;
        } catch (Exception ex) {
            // Runs before the generic wrap, so a payload in a newer format leaves as
            // UnsupportedSessionVersionException, which getExternalSession reports as
            // DER_UNSUPPORTED_VERSION instead of DER_DECODING_ERROR.
            checkVersion(value);
            throw new EngineRuntimeException(ex);
        }
    }
    
    /**
     * Read the version field from a DER structure and throw an exception if the
     * version is known to not be supported.
     *
     * @param value DER encoded bytes
     */
    private static void checkVersion(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        
        // Moves the buffer past the outer SEQUENCE header onto the leading version INTEGER; only
        // that field is parsed, so the rest of the payload need not match the current schema.
        DerCodec.skipHeader(buffer);
        
        int version = ((DerInteger)DerCodec.parse(VersionSchema.VERSION_HEADER, buffer)).intValue();
        
        // A stored version of 2, for example, is rejected here, while 1 returns normally and the
        // caller then wraps its original decoding error.
        final boolean unsupportedVersion = version > VERSION_ONE;
        if (unsupportedVersion) {
            throw new UnsupportedSessionVersionException(version);
        }
    }
    
    /**
     * Carries the stored version number, which getExternalSession puts into its message, as in
     * "Unsupported session data version: 2".
     */
    static class UnsupportedSessionVersionException extends RuntimeException {
        
        final int version;
        
        UnsupportedSessionVersionException(final int version) {
            this.version = version;
        }
    }
    
}
