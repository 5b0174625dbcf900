/*
 * Stores per-handshake TLS 1.2 values shared by the client and server roles. Other handshake code
 * reads and writes each value through plain accessors, which keep and return the caller's
 * references as they are. onStart must run before each new handshake so that nothing from the
 * previous one is reused. onFinish passes only the two byte-array secrets to
 * SensitiveDataCleaner.clear, and because the getters return those same arrays, any caller still
 * holding one is affected by that clearing.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * TLS 1.2 per-handshake secrets shared by both roles: premaster and master secret, the peer's
 * public key and the key block written by HandshakeUtil.deriveKeys. onStart clears them and
 * onFinish wipes them.
 */
public abstract class HandshakeState implements HandshakeListener {

    /**
     * Set once key exchange yields the master secret; onFinish clears it and onStart drops the
     * reference.
     */
    private byte[] masterSecret;
    /**
     * The premaster secret.
     */
    private byte[] handshakeSecret;
    private PublicKey peerPublicKey;
    private SecretKey clientWriteKey;
    private byte[] clientIv;
    private SecretKey clientMacKey;
    private SecretKey serverWriteKey;
    private byte[] serverIv;
    private SecretKey serverMacKey;
    private TruncatedHmacExtension truncatedHmac;
    /**
     * False by default and again after every onStart.
     */
    private boolean suiteB;

    /**
     * Returns the stored array itself, so work that needs the value after onFinish must finish
     * before that call.
     */
    public byte[] getMasterSecret() {
        return masterSecret;
    }

    public void setMasterSecret(byte[] masterSecret) {
        this.masterSecret = masterSecret;
    }

    public byte[] getHandshakeSecret() {
        return handshakeSecret;
    }

    public void setHandshakeSecret(byte[] handshakeSecret) {
        this.handshakeSecret = handshakeSecret;
    }

    public PublicKey getPeerPublicKey() {
        return peerPublicKey;
    }

    public void setPeerPublicKey(PublicKey peerPublicKey) {
        this.peerPublicKey = peerPublicKey;
    }

    public SecretKey getClientWriteKey() {
        return clientWriteKey;
    }

    public void setClientWriteKey(SecretKey clientWriteKey) {
        this.clientWriteKey = clientWriteKey;
    }

    public byte[] getClientIv() {
        return clientIv;
    }

    public void setClientIv(byte[] clientIv) {
        this.clientIv = clientIv;
    }

    public SecretKey getClientMacKey() {
        return clientMacKey;
    }

    public void setClientMacKey(SecretKey clientMacKey) {
        this.clientMacKey = clientMacKey;
    }

    public SecretKey getServerWriteKey() {
        return serverWriteKey;
    }

    public void setServerWriteKey(SecretKey serverWriteKey) {
        this.serverWriteKey = serverWriteKey;
    }

    public byte[] getServerIv() {
        return serverIv;
    }

    public void setServerIv(byte[] serverIv) {
        this.serverIv = serverIv;
    }

    public SecretKey getServerMacKey() {
        return serverMacKey;
    }

    public void setServerMacKey(SecretKey serverMacKey) {
        this.serverMacKey = serverMacKey;
    }

    public TruncatedHmacExtension getTruncatedHmac() {
        return truncatedHmac;
    }

    public void setTruncatedHmac(TruncatedHmacExtension truncatedHmac) {
        this.truncatedHmac = truncatedHmac;
    }

    public boolean isSuiteB() {
        return suiteB;
    }

    public void setSuiteB(boolean suiteB) {
        this.suiteB = suiteB;
    }

    @Override
    public void onStart() {
        // Only drops references. The previous arrays reach SensitiveDataCleaner only if onFinish
        // ran before this call.
        masterSecret = null;
        handshakeSecret = null;
        peerPublicKey = null;
        clientWriteKey = null;
        clientIv = null;
        clientMacKey = null;
        serverWriteKey = null;
        serverIv = null;
        serverMacKey = null;
        truncatedHmac = null;
        suiteB = false;
    }

    /**
     * Wipes the secrets. The key block stays set: the record layer already holds its own ciphers.
     */
    @Override
    public void onFinish() {
        // The null checks let onFinish run before any secret was set, for example straight after
        // onStart or when a handshake stops early.
        if (masterSecret != null) {
            SensitiveDataCleaner.clear(masterSecret);
        }
        if (handshakeSecret != null) {
            SensitiveDataCleaner.clear(handshakeSecret);
        }
    }
}
