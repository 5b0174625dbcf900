/*
 * Obtains a DER OCSP response for a server's leaf certificate so it can be stapled.
 * requestOcspResponse builds a SHA-1 CertID from the leaf and its issuer and looks it up in a
 * size-bounded, time-limited LRU cache. On a miss it picks the responder URI (a configured
 * override or the leaf's authorityInfoAccess), POSTs a DER OCSPRequest and checks that
 * responseStatus is successful before caching. Every failure, including parse and I/O errors,
 * yields null rather than an exception.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches the OCSP response (RFC 6960) a server staples for its certificate (RFC 6066, 8). The
 * responder, timeout, extension handling and response cache follow the jdk.tls.stapling.*
 * properties read by OcspStaplingConfig.
 */
public final class OcspClient {

    /**
     * This OID is passed to getExtensionValue, which returns the extension wrapped in an OCTET
     * STRING.
     */
    private static final String AIA_OID = "1.3.6.1.5.5.7.1.1";

    /** DER of the id-ad-ocsp access method, 1.3.6.1.5.5.7.48.1. */
    private static final byte[] OCSP_ACCESS_METHOD = {0x06, 0x08, 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01};

    /** DER of the SHA-1 AlgorithmIdentifier of a CertID. */
    private static final byte[] SHA1_ALGORITHM_ID = {0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00};

    /** GeneralName uniformResourceIdentifier, [6] IMPLICIT IA5String. */
    private static final int URI_TAG = 0x86;

    private static final int ENUMERATED_TAG = 0x0A;

    private final OcspStaplingConfig config;

    /** Responses by CertID, oldest use first. */
    private final Map<String, CachedResponse> cache;

    public OcspClient() {
        this.config = SecurityProperties.getOcspStaplingConfig();
        final int cacheSize = config.getCacheSize();
        // The map is access-ordered (third argument true), so each get moves an entry to the end.
        // removeEldestEntry then drops the least recently used entry once a put makes the size
        // exceed cacheSize. With cacheSize 2, a third distinct CertID evicts whichever of the
        // first two was read least recently.
        this.cache = new LinkedHashMap<String, CachedResponse>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CachedResponse> eldest) {
                return size() > cacheSize;
            }
        };
    }

    /**
     * @return true when the server staples OCSP responses.
     */
    public boolean isEnabled() {
        return config.isServerEnabled();
    }

    /**
     * Gets a successful OCSP response for the leaf of the chain from the cache or the responder.
     *
     * @param request the client's status_request.
     * @param chain the server's chain, leaf first; it must hold the leaf's issuer.
     * @return the DER OCSPResponse, or null when none could be had.
     */
    public byte[] requestOcspResponse(CertificateStatusRequestExtension request, X509Certificate[] chain) {
        // A CertID needs the issuer's name and key, so a chain without a second certificate gets
        // no response.
        if (chain == null || chain.length < 2) {
            return null;
        }
        try {
            byte[] certId = certId(chain[0], chain[1]);
            // When extensions are ignored, requests are sent without them and so become cacheable.
            byte[] requestExtensions = config.isIgnoreExtensions() ? null : request.getRequestExtensions();
            // A response to a request with extensions (a nonce) is neither taken from nor put in
            // the cache.
            String key = Arrays.toString(certId);
            if (requestExtensions == null) {
                byte[] cached = getCached(key);
                if (cached != null) {
                    return cached;
                }
            }

            String uri = responderUri(chain[0]);
            if (uri == null) {
                return null;
            }
            // post returns null for a non-200 HTTP reply. A parsed response whose status is not
            // successful is also rejected, so only successful responses are returned or cached.
            byte[] response = post(uri, ocspRequest(certId, requestExtensions));
            if (response == null || !isSuccessful(response)) {
                return null;
            }
            if (requestExtensions == null) {
                putCached(key, response);
            }
            return response;
        } catch (Exception e) {
            if (Debug.isSsl()) {
                Debug.println("OCSP request failed: " + e);
            }
            return null;
        }
    }

    /**
     * This is synchronized because a get on an access-ordered map reorders it. An entry older than
     * the lifetime is removed on lookup: with a lifetime of 300 seconds, an entry stored 301000 ms
     * ago is dropped and null is returned.
     */
    private synchronized byte[] getCached(String key) {
        CachedResponse cached = cache.get(key);
        if (cached == null) {
            return null;
        }
        if (System.currentTimeMillis() - cached.time > config.getCacheLifetime() * 1000L) {
            cache.remove(key);
            return null;
        }
        return cached.response;
    }

    private synchronized void putCached(String key, byte[] response) {
        // A zero size or lifetime disables caching. Without this check, a size of zero would
        // insert an entry and evict it at once.
        if (config.getCacheSize() > 0 && config.getCacheLifetime() > 0) {
            cache.put(key, new CachedResponse(response, System.currentTimeMillis()));
        }
    }

    /**
     * The configured responder when it overrides, else the certificate's OCSP access location,
     * else the configured responder.
     */
    private String responderUri(X509Certificate cert) {
        // An override applies only when a responder URI is configured; otherwise the certificate's
        // own location is tried first.
        if (config.isResponderOverride() && config.getResponderUri() != null) {
            return config.getResponderUri();
        }
        String uri = accessLocation(cert);
        return (uri != null) ? uri : config.getResponderUri();
    }

    /**
     * @return the first OCSP access location of the authorityInfoAccess extension, or null.
     */
    private static String accessLocation(X509Certificate cert) {
        byte[] extension = cert.getExtensionValue(AIA_OID);
        if (extension == null) {
            return null;
        }
        // The first readTlv unwraps the OCTET STRING from getExtensionValue, and the second
        // unwraps the SEQUENCE of AccessDescriptions.
        DerCodec.Tlv octets = DerCodec.readTlv(ByteBuffer.wrap(extension));
        DerCodec.Tlv descriptions = DerCodec.readTlv(ByteBuffer.wrap(octets.contents));
        ByteBuffer buffer = ByteBuffer.wrap(descriptions.contents);
        while (buffer.hasRemaining()) {
            DerCodec.Tlv description = DerCodec.readTlv(buffer);
            ByteBuffer fields = ByteBuffer.wrap(description.contents);
            // Each AccessDescription holds accessMethod and then accessLocation. A description
            // whose location is not a URI is skipped.
            DerCodec.Tlv method = DerCodec.readTlv(fields);
            DerCodec.Tlv location = DerCodec.readTlv(fields);
            // The comparison covers the full encoding, tag and length included, so the method must
            // match exactly.
            if (Arrays.equals(method.encoding, OCSP_ACCESS_METHOD) && (location.encoding[0] & 0xFF) == URI_TAG) {
                return new String(location.contents, StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    /**
     * CertID ::= SEQUENCE { hashAlgorithm, issuerNameHash, issuerKeyHash, serialNumber }
     */
    private static byte[] certId(X509Certificate cert, X509Certificate issuer) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] nameHash = sha1.digest(issuer.getSubjectX500Principal().getEncoded());

        // The key hash covers the subjectPublicKey BIT STRING without its unused-bits octet.
        DerCodec.Tlv spki = DerCodec.readTlv(ByteBuffer.wrap(issuer.getPublicKey().getEncoded()));
        ByteBuffer spkiFields = ByteBuffer.wrap(spki.contents);
        DerCodec.readTlv(spkiFields);
        DerCodec.Tlv publicKey = DerCodec.readTlv(spkiFields);
        // Byte 0 of a BIT STRING's contents is the unused-bits count, hence the copy starts at
        // index 1.
        byte[] keyHash = sha1.digest(Arrays.copyOfRange(publicKey.contents, 1, publicKey.contents.length));

        byte[] hashes = ByteUtil.concat(DerCodec.encodeTlv(DerCodec.TAG_OCTET_STRING, nameHash),
                DerCodec.encodeTlv(DerCodec.TAG_OCTET_STRING, keyHash));
        // toByteArray gives the serial's minimal two's-complement form, which is what a DER
        // INTEGER's contents hold.
        return DerCodec.encodeTlv(DerCodec.TAG_SEQUENCE, ByteUtil.concat(ByteUtil.concat(SHA1_ALGORITHM_ID, hashes),
                DerCodec.encodeTlv(DerCodec.TAG_INTEGER, cert.getSerialNumber().toByteArray())));
    }

    /**
     * OCSPRequest ::= SEQUENCE { tbsRequest SEQUENCE { requestList SEQUENCE OF Request,
     * requestExtensions [2] EXPLICIT Extensions OPTIONAL } }, Request ::= SEQUENCE { reqCert }
     */
    private static byte[] ocspRequest(byte[] certId, byte[] requestExtensions) {
        // A Request is a SEQUENCE around reqCert, and requestList is a SEQUENCE holding one
        // Request, hence the two nested encodings.
        byte[] requestList = DerCodec.encodeTlv(DerCodec.TAG_SEQUENCE, DerCodec.encodeTlv(DerCodec.TAG_SEQUENCE, certId));
        // When present, the extensions are appended after the request list under the constructed
        // context tag [2], 0xA2.
        byte[] tbsRequest = (requestExtensions == null) ? requestList
                : ByteUtil.concat(requestList, DerCodec.encodeTlv(0xA2, requestExtensions));
        return DerCodec.encodeTlv(DerCodec.TAG_SEQUENCE, DerCodec.encodeTlv(DerCodec.TAG_SEQUENCE, tbsRequest));
    }

    /**
     * @return true when the OCSPResponse's responseStatus is successful (0).
     */
    private static boolean isSuccessful(byte[] response) {
        DerCodec.Tlv ocspResponse = DerCodec.readTlv(ByteBuffer.wrap(response));
        // responseStatus is the first element of the OCSPResponse SEQUENCE. Success needs the
        // ENUMERATED tag and a single zero content byte.
        DerCodec.Tlv status = DerCodec.readTlv(ByteBuffer.wrap(ocspResponse.contents));
        return (status.encoding[0] & 0xFF) == ENUMERATED_TAG && status.contents.length == 1 && status.contents[0] == 0;
    }

    private byte[] post(String uri, byte[] request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(config.getResponseTimeout());
            connection.setReadTimeout(config.getResponseTimeout());
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            // Sends a Content-Length equal to the request size instead of buffering the body.
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            // getResponseCode completes the exchange and reads the status; any status other than
            // 200 yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * time is the millisecond clock at caching, and getCached compares it against the configured
     * lifetime.
     */
    private static final class CachedResponse {
        final byte[] response;
        final long time;

        CachedResponse(byte[] response, long time) {
            this.response = response;
            this.time = time;
        }
    }
}
