// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.cert.Extension;
import java.util.List;

/** OCSP request extensions (RFC 6960 nonce, RFC 6066 request_extensions), DER-encoded by hand. */
public final class OCSP {
    private static final String NONCE_OID = "1.3.6.1.5.5.7.48.1.2";
    private static final byte[] NONCE_OID_DER = {
        0x06, 0x09, 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01, 0x02
    };

    private OCSP() {
    }

    /** A non-critical nonce extension; derNonce (a DER OCTET STRING) becomes its extnValue. */
    public static Extension createNonceExtension(byte[] derNonce) {
        final byte[] value = derNonce.clone();
        return new Extension() {
            public String getId() {
                return NONCE_OID;
            }

            public boolean isCritical() {
                return false;
            }

            public byte[] getValue() {
                return value.clone();
            }

            public void encode(OutputStream out) throws IOException {
                // Extension ::= SEQUENCE { extnID, critical DEFAULT FALSE (left out), extnValue }
                out.write(der(0x30, concat(NONCE_OID_DER, der(0x04, value))));
            }
        };
    }

    /** DER of Extensions ::= SEQUENCE OF Extension. */
    public static byte[] createRequestExtensions(List<? extends Extension> extensions) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Extension e : extensions) {
                e.encode(body);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return der(0x30, body.toByteArray());
    }

    private static byte[] der(int tag, byte[] content) {
        int len = content.length;
        int lenBytes = len < 0x80 ? 0 : len < 0x100 ? 1 : len < 0x10000 ? 2 : 3;
        byte[] out = new byte[2 + lenBytes + len];
        out[0] = (byte) tag;
        out[1] = (byte) (lenBytes == 0 ? len : 0x80 | lenBytes);
        for (int i = 0; i < lenBytes; i++) {
            out[2 + i] = (byte) (len >>> (8 * (lenBytes - 1 - i)));
        }
        System.arraycopy(content, 0, out, 2 + lenBytes, len);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
