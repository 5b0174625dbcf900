/*
 * Builds and checks HelloRetryRequest cookies under an HMAC-SHA256 key drawn once from the given
 * SecureRandom. createCookie hashes the first ClientHello, MACs that hash and packs the two
 * together. checkCookie takes the same layout apart and recomputes the MAC. Both go through the
 * private mac method, so the MAC input is assembled the same way on both paths.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.SecureClear;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes and checks the cookies of a stateless HelloRetryRequest (RFC 8446, 4.2.2). A cookie
 * carries the hash of the first ClientHello, so that the server can rebuild the transcript when
 * the client returns it, and a MAC under a secret of this manager over that hash, the hash
 * algorithm and the peer host:
 * <pre>
 *   uint8 hash_length; opaque client_hello_hash[hash_length]; opaque mac[32];
 * </pre>
 */
public final class CookieManager implements Flushable {

    private static final String MAC_ALGORITHM = "HmacSHA256";

    private static final int MAC_LENGTH = 32;

    /**
     * Filled once by the constructor and used as the HMAC key for every cookie this manager makes
     * or checks.
     */
    private final byte[] secret = new byte[32];

    private final JsafeJCE provider;

    public CookieManager(SecureRandom random, JsafeJCE provider) {
        this.provider = provider;
        random.nextBytes(secret);
    }

    /**
     * Makes the cookie for a HelloRetryRequest sent in reply to the given ClientHello.
     *
     * @param clientHello the first ClientHello.
     * @param host the peer host, may be null.
     * @param hash the hash of the negotiated cipher suite.
     * @return the cookie.
     */
    public Cookie createCookie(Tls13ClientHello clientHello, String host, HashAlgorithm hash) {
        byte[] helloHash = Digest.hash(clientHello.encoded, hash, provider);
        byte[] mac = mac(helloHash, host, hash);

        // With SHA-256 the cookie is 1 + 32 + 32 = 65 bytes. With SHA-384 it is 1 + 48 + 32 = 81
        // bytes.
        byte[] cookie = new byte[1 + helloHash.length + mac.length];
        cookie[0] = (byte) helloHash.length;
        System.arraycopy(helloHash, 0, cookie, 1, helloHash.length);
        System.arraycopy(mac, 0, cookie, 1 + helloHash.length, mac.length);
        return new Cookie(cookie);
    }

    /**
     * Checks a cookie returned by a client.
     *
     * @param cookie the cookie from the second ClientHello.
     * @param host the peer host, may be null.
     * @param hash the hash of the negotiated cipher suite.
     * @return the hash of the first ClientHello, or null when the cookie was not made by this
     *         manager for this host and hash.
     */
    public byte[] checkCookie(byte[] cookie, String host, HashAlgorithm hash) {
        if (cookie == null || cookie.length < 1) {
            return null;
        }
        // Read unsigned, so a length octet such as 0xC0 counts as 192, not as a negative number.
        int hashLength = cookie[0] & 0xFF;
        // The length octet must match the suite's hash, and the total size must be exact. For
        // SHA-256, only a 65-byte cookie whose first octet is 32 gets past this test.
        if (hashLength != hash.getDigestLength() || cookie.length != 1 + hashLength + MAC_LENGTH) {
            return null;
        }
        byte[] helloHash = Arrays.copyOfRange(cookie, 1, 1 + hashLength);
        byte[] mac = Arrays.copyOfRange(cookie, 1 + hashLength, cookie.length);
        // The MAC is recomputed from the received hash and the caller's hash algorithm and host.
        // MessageDigest.isEqual then compares the whole arrays.
        if (!MessageDigest.isEqual(mac, mac(helloHash, host, hash))) {
            return null;
        }
        return helloHash;
    }

    private byte[] mac(byte[] helloHash, String host, HashAlgorithm hash) {
        try {
            // A new Mac object per call means concurrent calls never share MAC state; they share
            // only the secret array.
            Mac mac = Mac.getInstance(MAC_ALGORITHM, provider);
            mac.init(new SecretKeySpec(secret, MAC_ALGORITHM));
            mac.update(helloHash);
            // The hash name is part of the MAC input, so a cookie made under one suite hash does
            // not check under another hash of the same length.
            mac.update(hash.getName().getBytes(StandardCharsets.US_ASCII));
            // A null host adds nothing to the MAC input.
            if (host != null) {
                mac.update(host.getBytes(StandardCharsets.UTF_8));
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new EngineRuntimeException(e);
        }
    }

    /**
     * Wipes the secret; cookies made before no longer check.
     */
    @Override
    public void flush() {
        SecureClear.clear(secret);
    }
}
