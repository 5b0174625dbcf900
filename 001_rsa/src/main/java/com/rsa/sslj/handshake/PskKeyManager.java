/*
 * Holds an ordered, unmodifiable list of PSK credentials and the exchange modes. Keys can be read
 * by index or as a list, or looked up by identity through findByIdentity or getPsk.
 * selectCredentials picks, from the shared suite list, a cipher suite that one of the keys can
 * serve.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.PSKExchangeModes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;

/**
 * Key manager for pre-shared keys. Put it into the KeyManager array given to SSLContext.init.
 * A client offers its keys in order; a server accepts any of them by identity.
 */
public final class PskKeyManager implements KeyManager {

    private final List<PskCredential> keys;

    private final List<PSKExchangeModes> exchangeModes;

    /**
     * @param keys the pre-shared keys, in order of preference.
     * @param exchangeModes the TLS 1.3 PSK exchange modes, in order of preference; null or empty
     *            for the default ones.
     */
    public PskKeyManager(List<PskCredential> keys, List<PSKExchangeModes> exchangeModes) {
        // The keys are copied into a new list, so later changes to the caller's list are not seen.
        // A null keys list throws NullPointerException from the ArrayList constructor.
        this.keys = Collections.unmodifiableList(new ArrayList<PskCredential>(keys));
        // A null modes list becomes an empty one, so getExchangeModes never returns null.
        this.exchangeModes = (exchangeModes == null) ? Collections.<PSKExchangeModes>emptyList()
                : Collections.unmodifiableList(new ArrayList<PSKExchangeModes>(exchangeModes));
    }

    /**
     * @param index an index into the keys.
     * @return the key at the index, or null when out of range.
     */
    public PskCredential getKey(int index) {
        // Out-of-range indexes, including negative ones, give null instead of an exception.
        if (index < 0 || index >= keys.size()) {
            return null;
        }
        return keys.get(index);
    }

    public List<PskCredential> getKeys() {
        return keys;
    }

    public List<PSKExchangeModes> getExchangeModes() {
        return exchangeModes;
    }

    /**
     * @param identity a PSK identity.
     * @return the key with the identity, or null.
     */
    public PskCredential findByIdentity(byte[] identity) {
        // Identities are compared byte by byte; when identities are duplicated, the earliest key
        // in the list wins.
        for (PskCredential key : keys) {
            if (Arrays.equals(key.getIdentity(), identity)) {
                return key;
            }
        }
        return null;
    }

    /**
     * @param identity a PSK identity.
     * @return the key bytes of the identity, or null when unknown.
     */
    public byte[] getPsk(byte[] identity) {
        PskCredential key = findByIdentity(identity);
        return (key == null) ? null : key.getKey();
    }

    /**
     * Selects the first shared suite with PSK key exchange, or the first TLS 1.3 suite with the
     * hash of a key whose identity the client offers, when this manager holds keys. The suite is
     * set in the context; otherwise the context is left unchanged.
     */
    public void selectCredentials(HandshakeContext context, List<CipherSuite> shared, ClientHello clientHello) {
        // With no keys, nothing can be selected, so the context's suite stays as it was.
        if (keys.isEmpty()) {
            return;
        }
        TlsExtension psk = clientHello.loadExtension(TlsExtensionType.PRE_SHARED_KEY.getCode());
        // A missing extension, or one of another class, means no identities are offered, so only
        // PSK key exchange suites can then match.
        ClientPreSharedKeyExtension offered = psk instanceof ClientPreSharedKeyExtension ? (ClientPreSharedKeyExtension) psk : null;
        // The first suite in shared order that qualifies wins. For example, with a SHA-384 TLS 1.3
        // suite listed before a SHA-256 one and an offered identity whose key uses SHA-256, the
        // first suite is skipped and the second is chosen.
        for (CipherSuite suite : shared) {
            // A suite with a PSK key exchange is taken without looking at the offered identities.
            if (suite.getKeyExchange() != null
                    && suite.getKeyExchange().getExchangeType() == KeyExchange.KeyExchangeType.PSK) {
                context.setCipherSuite(suite);
                return;
            }
            if (offered != null && suite.supportsVersion(ProtocolVersion.TLS_1_3)) {
                for (byte[] identity : offered.getIdentities()) {
                    PskCredential key = findByIdentity(identity);
                    if (key != null && key.getHash().equals(suite.getHashAlgorithm())) {
                        context.setCipherSuite(suite);
                        return;
                    }
                }
            }
        }
    }
}
