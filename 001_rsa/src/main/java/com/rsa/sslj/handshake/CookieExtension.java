/*
 * Holds a TLS 1.3 cookie, which is either given by the sender or decoded from a received body. In
 * both cases it is re-encoded into data as a two-byte big-endian length followed by the cookie
 * bytes. It is accepted only in ClientHello and HelloRetryRequest.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;

public final class CookieExtension extends ExtensionBase {
    
    // We cannot have more than 2^16-1, so 2 is enough
    private static final int COOKIE_LENGTH_SIZE = 2;
    
    private byte[] cookie;

    public CookieExtension() {
        super(TlsExtensionType.COOKIE);
        
        this.version = ProtocolVersion.TLS_1_3;
    }

    public CookieExtension(byte[] cookieData) {
        this();
        // Null and empty cookies are rejected for sending; a valid one is encoded at once.
        if (cookieData != null && cookieData.length != 0) {
            this.cookie = cookieData;
            encodeCookie();

            return;
        }

        throw new IllegalArgumentException("The cookie data cannot be null or empty");
    }

    public byte[] getCookie() {
        return cookie;
    }
    
    @Override
    public void decode(byte[] buf) {
        // The body must be longer than its two length bytes.
        if (buf.length <= COOKIE_LENGTH_SIZE) {
            throw new AlertException(AlertDescription.DECODE_ERROR);
        }
        
        int cookieLength = ByteUtil.toInt(buf, 0, COOKIE_LENGTH_SIZE);
        // For a 5-byte body the declared length may be at most 3; anything larger is a decode
        // error.
        if (cookieLength > buf.length - COOKIE_LENGTH_SIZE) {
            throw new AlertException("Invalid cookie extension", AlertDescription.DECODE_ERROR);
        }
        
        cookie = new byte[cookieLength];
        System.arraycopy(buf, COOKIE_LENGTH_SIZE, cookie, 0, cookieLength);
        
        // Re-encodes so that data matches the decoded cookie.
        encodeCookie();
    }

    @Override
    public boolean acceptMessage(HandshakeType messageType) {
        return messageType == HandshakeType.CLIENT_HELLO ||
               messageType == HandshakeType.HELLO_RETRY_REQUEST;
    }
    
    private void encodeCookie() {
        // The body size is the two length bytes plus the cookie. A 300-byte cookie writes 0x01
        // then 0x2C.
        int pos = writeHeader(COOKIE_LENGTH_SIZE + cookie.length);
        data[pos++] = (byte)(cookie.length >> 8);
        data[pos++] = (byte)(cookie.length & 0xFF);
        
        System.arraycopy(cookie, 0, data, pos, cookie.length);
    }
}
