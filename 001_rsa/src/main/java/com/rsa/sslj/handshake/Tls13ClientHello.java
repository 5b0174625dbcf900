/*
 * Builds the TLS 1.3 ClientHello the client sends, or wraps one that was parsed. Construction adds
 * each extension to the handshake context and encodes the message once from the context's sorted
 * entries. When PSKs are offered, the binders are filled in afterwards: they are computed over the
 * encoding minus its binders list, then copied into the tail of the encoding.
 * getClientHelloForBinder returns that truncated encoding.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.PSKExchangeModes;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The TLS 1.3 ClientHello (RFC 8446 section 4.1.2). The wire form is that of ClientHello; the
 * versions go in supported_versions and any PSK offer in pre_shared_key, the last extension.
 */
public class Tls13ClientHello extends ClientHello {

    // size of the binders list of a PSK offer this instance built, 0 when none was built
    private int sentBindersLength;

    /**
     * Wraps a parsed ClientHello.
     */
    public Tls13ClientHello(ClientHello hello) {
        super(hello);
    }

    /**
     * Creates a TLS 1.3 ClientHello. The extensions it sends are added to the context's entries,
     * so the context holds everything the client sent. When PSKs are offered, their binders are
     * computed over the context's transcript (the first ClientHello and HelloRetryRequest after a
     * retry) followed by this message without its binders.
     */
    public Tls13ClientHello(List<ProtocolVersion> versions, byte[] random, byte[] sessionId,
            List<CipherSuite> suites, PSKExchangeModes[] modes, SuiteBMode suiteBMode,
            List<PskCredential> pskCredentials, JsafeJCE jsafe, HandshakeContext hc) {
        super(random, sessionId, suites);
        // The server takes the first listed version it supports, so the highest goes first.
        List<ProtocolVersion> offered = new ArrayList<ProtocolVersion>(versions);
        // The sort works on a copy, so the caller's list keeps its order.
        Collections.sort(offered, Collections.reverseOrder());
        hc.addEntry(new ClientSupportedVersionsExtension(offered));
        hc.addEntry(new SignatureAlgorithmsExtension(suiteBMode));
        hc.addEntry(new SupportedGroupsExtension(true));
        addConfiguredExtensions(hc);
        if (versions.contains(ProtocolVersion.TLS_1_2)) {
            // For a server that picks TLS 1.2, as in ClientHello.
            addTls12Extensions(hc);
        }
        if (SecurityProperties.isClientRecordSizeLimitEnabled()) {
            hc.addEntry(new TlsRecordSizeLimitExtension(SecurityProperties.getClientRecordSizeLimit()));
        }
        boolean offerPsk = pskCredentials != null && !pskCredentials.isEmpty();
        // Configured modes win; the default extension is added only when PSKs are offered and no
        // modes were given.
        if (modes != null) {
            hc.addEntry(new PskKeyExchangeModesExtension(modes));
        } else if (offerPsk) {
            // A PSK offer needs psk_key_exchange_modes (RFC 8446 section 4.2.9).
            hc.addEntry(new PskKeyExchangeModesExtension());
        }
        ClientPreSharedKeyExtension psk = null;
        if (offerPsk) {
            psk = new ClientPreSharedKeyExtension(pskCredentials);
            hc.addEntry(psk);
        }
        // pre_shared_key sorts last among the entries.
        encode(hc.getSortedEntries());

        if (psk != null) {
            // Kept for getClientHelloForBinder, which falls back to it when loadExtension finds no
            // pre_shared_key.
            sentBindersLength = psk.getBindersLength();
            byte[] toHash = getClientHelloForBinder();
            // For a first ClientHello with no transcript, only the truncated message is hashed.
            if (hc.getTranscript() != null) {
                toHash = ByteUtil.concat(hc.getTranscript().toByteArray(), toHash);
            }
            psk.computeBinders(jsafe, pskCredentials, toHash);
            int bindersLength = psk.getBindersLength();
            byte[] pskEncoding = psk.getBytes();
            // Overwrites the last bindersLength bytes of the encoding with the tail of the
            // extension, which holds the binders. This relies on pre_shared_key being encoded last
            // and on the computed binders keeping the length the encoding reserved.
            System.arraycopy(pskEncoding, pskEncoding.length - bindersLength, encoded,
                    encoded.length - bindersLength, bindersLength);
        }
    }

    /**
     * Returns the encoded ClientHello, header included, without the binders list of the
     * pre_shared_key extension (RFC 8446 section 4.2.11.2).
     */
    public byte[] getClientHelloForBinder() {
        ClientPreSharedKeyExtension psk = (ClientPreSharedKeyExtension) loadExtension(
                TlsExtensionType.PRE_SHARED_KEY.getCode());
        int bindersLength = psk == null ? sentBindersLength : psk.getBindersLength();
        // For example, a 512-byte encoding with 35 bytes of binders yields its first 477 bytes.
        byte[] truncated = new byte[encoded.length - bindersLength];
        System.arraycopy(encoded, 0, truncated, 0, truncated.length);
        return truncated;
    }
}
