/*
 * Holds the bytes of a cookie built by CookieManager. The package-private constructor keeps the
 * given array, and getCookie hands out a copy, so callers cannot change the stored bytes.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ArrayCopier;

/**
 * A HelloRetryRequest cookie (RFC 8446, 4.2.2) made by a CookieManager.
 */
public final class Cookie {

    private final byte[] cookie;

    Cookie(byte[] cookie) {
        this.cookie = cookie;
    }

    /**
     * @return the bytes sent in the cookie extension.
     */
    public byte[] getCookie() {
        return ArrayCopier.copy(cookie);
    }
}
