/*
 * Creates and checks TLS 1.3 CertificateVerify signatures by feeding RFC 8446 signed content into
 * the shared CertificateVerifyMessage logic. The signing constructor builds the content with this
 * endpoint's context string. verify rebuilds it with the opposite role's string, so both ends
 * produce identical bytes for the same signer.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.TlsCodec;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The TLS 1.3 CertificateVerify (RFC 8446 section 4.4.3). The wire form is that of the TLS 1.2
 * message; the signature covers 64 spaces, the context string of the signing side, a zero byte
 * and the transcript hash.
 */
public class CertificateVerify extends CertificateVerifyMessage {

    private static final String SERVER_CONTEXT = "TLS 1.3, server CertificateVerify";
    private static final String CLIENT_CONTEXT = "TLS 1.3, client CertificateVerify";

    // true when this endpoint is the server
    private final boolean localIsServer;

    /**
     * Creates an instance to parse the peer's message.
     */
    public CertificateVerify(boolean localIsServer) {
        super(ProtocolVersion.TLS_1_3);
        this.localIsServer = localIsServer;
    }

    /**
     * Signs the transcript hash with this endpoint's context string.
     */
    public CertificateVerify(PrivateKey privateKey, SecureRandom random, byte[] transcriptHash,
            boolean localIsServer, SignatureScheme scheme, JsafeJCE jsafe,
            AlgorithmParameterSpec[] signParamSpecs) throws GeneralSecurityException {
        super(privateKey, random, content(localIsServer, transcriptHash), ProtocolVersion.TLS_1_3,
                scheme, jsafe, signParamSpecs);
        this.localIsServer = localIsServer;
    }

    /**
     * Checks the signature over the transcript hash with the peer's context string.
     */
    @Override
    public boolean verify(PublicKey publicKey, JsafeJCE jsafe, byte[] transcriptHash)
            throws GeneralSecurityException {
        // The peer signed in the other role, so a server checks against the client context string
        // and a client checks against the server one.
        return super.verify(publicKey, jsafe, content(!localIsServer, transcriptHash));
    }

    private static byte[] content(boolean server, byte[] transcriptHash) {
        byte[] context = TlsCodec.asciiBytes(server ? SERVER_CONTEXT : CLIENT_CONTEXT);
        // Both context strings are 33 ASCII bytes, so with a 32-byte transcript hash the content
        // is 64 + 33 + 1 + 32 = 130 bytes.
        byte[] content = new byte[64 + context.length + 1 + transcriptHash.length];
        for (int i = 0; i < 64; i++) {
            content[i] = 0x20;
        }
        // Nothing is ever written at offset 64 + context.length, so that byte keeps the zero from
        // array creation and acts as the separator.
        System.arraycopy(context, 0, content, 64, context.length);
        System.arraycopy(transcriptHash, 0, content, 64 + context.length + 1, transcriptHash.length);
        return content;
    }
}
