/*
 * Holds the per-handshake data that the TLS 1.3 server tasks share: signature schemes, the
 * accepted PSK credential and its index, key share extensions, and whether a HelloRetryRequest was
 * sent. Tasks write and read these fields through plain accessors. onStart clears every field so
 * that a restarted handshake begins empty.
 */
package com.rsa.sslj.handshake;

import java.util.Arrays;
import java.util.List;

public class ServerHandshakeState extends Tls13HandshakeState {
    private List<SignatureScheme> signatureSchemes;
    private List<SignatureScheme> certSignatureSchemes;
    /**
     * Backs the inherited PSK credential accessors; SelectPSKTask sets it when an identity passes
     * the binder check.
     */
    private PskCredential pskEntry;
    /**
     * The PreSharedKeyExtension holding the accepted identity's position in the client's list.
     */
    private PreSharedKeyExtension pskIndex;
    private KeyShareExtension keyExchange;
    private KeyShareClientHelloExtension keyShare;
    /**
     * Set by SendHelloRetryRequestTask and checked by SelectEphemeralKeyTask, which rejects a
     * second missing key share after a retry.
     */
    private boolean helloRetryRequested;

    public boolean isHelloRetryRequested() {
        return helloRetryRequested;
    }

    public void setHelloRetryRequested(boolean helloRetryRequested) {
        this.helloRetryRequested = helloRetryRequested;
    }

    public List<SignatureScheme> getSignatureSchemes() {
        return signatureSchemes;
    }

    public void setSignatureSchemes(List<SignatureScheme> signatureSchemes) {
        this.signatureSchemes = signatureSchemes;
    }

    public List<SignatureScheme> getCertSignatureSchemes() {
        return certSignatureSchemes;
    }

    public void setCertSignatureSchemes(List<SignatureScheme> certSignatureSchemes) {
        this.certSignatureSchemes = certSignatureSchemes;
    }

    /**
     * Each call builds a new fixed-size list view over the EnabledNamedCurves array. add and remove
     * on it throw UnsupportedOperationException.
     */
    public List<NamedCurve> getNamedCurves() {
        NamedCurve[] providers = EnabledNamedCurves.getCurves();
        return Arrays.asList(providers);
    }

    @Override
    public PskCredential getPskCredential() {
        return pskEntry;
    }

    @Override
    public void setPskCredential(PskCredential pskCredential) {
        this.pskEntry = pskCredential;
    }

    public PreSharedKeyExtension getPskIndex() {
        return pskIndex;
    }

    public void setPskIndex(PreSharedKeyExtension pskIndex) {
        this.pskIndex = pskIndex;
    }

    public KeyShareExtension getKeyExchange() {
        return keyExchange;
    }

    public void setKeyExchange(KeyShareExtension keyExchange) {
        this.keyExchange = keyExchange;
    }

    public KeyShareClientHelloExtension getKeyShare() {
        return keyShare;
    }

    public void setKeyShare(KeyShareClientHelloExtension keyShare) {
        this.keyShare = keyShare;
    }

    @Override
    public boolean isServer() {
        return true;
    }

    @Override
    public void onStart() {
        // The superclass reset runs first. Any field added to this class must also be cleared
        // here, or it would carry over into the next handshake.
        super.onStart();
        signatureSchemes = null;
        certSignatureSchemes = null;
        pskEntry = null;
        pskIndex = null;
        keyExchange = null;
        keyShare = null;
        helloRetryRequested = false;
    }
}
