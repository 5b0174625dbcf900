/*
 * Holds the TLS 1.3 values that one handshake builds up. These are the negotiation choices
 * (groups, key pair, peer key, PSK), the key-schedule secrets and transcript hashes, the current
 * traffic secrets, the write keys and IVs, and the bytes of the last received Finished. Tasks fill
 * and read these through plain getters and setters, and the class does no checking or copying of
 * its own. onStart clears every field so a new handshake starts from nulls. onFinish zeroes the
 * early, handshake and master secrets in place. Subclasses supply the role through isServer.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.PSKExchangeModes;
import com.rsa.jsse.engine.util.GrowableBuffer;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.List;

/**
 * TLS 1.3 per-handshake state shared by both roles. It is not a HandshakeContext: the tasks reach
 * it through HandshakeContext.getHandshakeListener().
 */
public abstract class Tls13HandshakeState implements HandshakeListener {

    /**
     * The id sent in the ClientHello, stored as given by reference and never copied.
     */
    private byte[] legacySessionId;
    private PskCredential pskCredential;
    private List<NamedGroup> supportedGroups;
    private NamedGroup selectedGroup;
    private KeyPair keyPair;
    private PublicKey peerPublicKey;
    private PSKExchangeModes pskKeyExchangeModes;
    private CertificateStatusRequestExtension statusRequest;
    /**
     * Setters store these arrays by reference, so wipe in onFinish zeroes the very arrays callers
     * passed in; a caller that needs the bytes after the handshake must copy them first.
     */
    private byte[] earlySecret;
    private byte[] handshakeSecret;
    private byte[] serverHelloTranscriptHash;
    private byte[] masterSecret;
    private byte[] serverFinishedTranscriptHash;
    /**
     * Read as the Finished base key by both Tls13ClientSendFinishedTask and
     * Tls13ServerRecvFinishedTask, and kept past onFinish.
     */
    private byte[] currentClientTrafficSecret;
    /**
     * Write keys and IVs for each direction, stored by reference like the secrets.
     */
    private byte[] serverWriteKey;
    private byte[] serverWriteIv;
    private byte[] clientWriteKey;
    private byte[] clientWriteIv;
    private byte[] currentServerTrafficSecret;
    /**
     * The bytes of the last Finished message received.
     */
    private GrowableBuffer receivedFinished;

    public byte[] getLegacySessionId() {
        return legacySessionId;
    }

    public void setLegacySessionId(byte[] legacySessionId) {
        this.legacySessionId = legacySessionId;
    }

    public PskCredential getPskCredential() {
        return pskCredential;
    }

    public void setPskCredential(PskCredential pskCredential) {
        this.pskCredential = pskCredential;
    }

    public List<NamedGroup> getSupportedGroups() {
        return supportedGroups;
    }

    public void setSupportedGroups(List<NamedGroup> supportedGroups) {
        this.supportedGroups = supportedGroups;
    }

    public NamedGroup getSelectedGroup() {
        return selectedGroup;
    }

    public void setSelectedGroup(NamedGroup selectedGroup) {
        this.selectedGroup = selectedGroup;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public PublicKey getPeerPublicKey() {
        return peerPublicKey;
    }

    public void setPeerPublicKey(PublicKey peerPublicKey) {
        this.peerPublicKey = peerPublicKey;
    }

    public void setPskKeyExchangeModes(PSKExchangeModes pskKeyExchangeModes) {
        this.pskKeyExchangeModes = pskKeyExchangeModes;
    }

    public void setStatusRequest(CertificateStatusRequestExtension statusRequest) {
        this.statusRequest = statusRequest;
    }

    public byte[] getEarlySecret() {
        return earlySecret;
    }

    public void setEarlySecret(byte[] earlySecret) {
        this.earlySecret = earlySecret;
    }

    public byte[] getHandshakeSecret() {
        return handshakeSecret;
    }

    public void setHandshakeSecret(byte[] handshakeSecret) {
        this.handshakeSecret = handshakeSecret;
    }

    public byte[] getServerHelloTranscriptHash() {
        return serverHelloTranscriptHash;
    }

    public void setServerHelloTranscriptHash(byte[] serverHelloTranscriptHash) {
        this.serverHelloTranscriptHash = serverHelloTranscriptHash;
    }

    public byte[] getMasterSecret() {
        return masterSecret;
    }

    public void setMasterSecret(byte[] masterSecret) {
        this.masterSecret = masterSecret;
    }

    public byte[] getServerFinishedTranscriptHash() {
        return serverFinishedTranscriptHash;
    }

    public void setServerFinishedTranscriptHash(byte[] serverFinishedTranscriptHash) {
        this.serverFinishedTranscriptHash = serverFinishedTranscriptHash;
    }

    public byte[] getCurrentClientTrafficSecret() {
        return currentClientTrafficSecret;
    }

    public void setCurrentClientTrafficSecret(byte[] currentClientTrafficSecret) {
        this.currentClientTrafficSecret = currentClientTrafficSecret;
    }

    public byte[] getServerWriteKey() {
        return serverWriteKey;
    }

    public void setServerWriteKey(byte[] serverWriteKey) {
        this.serverWriteKey = serverWriteKey;
    }

    public byte[] getServerWriteIv() {
        return serverWriteIv;
    }

    public void setServerWriteIv(byte[] serverWriteIv) {
        this.serverWriteIv = serverWriteIv;
    }

    public byte[] getClientWriteKey() {
        return clientWriteKey;
    }

    public void setClientWriteKey(byte[] clientWriteKey) {
        this.clientWriteKey = clientWriteKey;
    }

    public byte[] getClientWriteIv() {
        return clientWriteIv;
    }

    public void setClientWriteIv(byte[] clientWriteIv) {
        this.clientWriteIv = clientWriteIv;
    }

    public byte[] getCurrentServerTrafficSecret() {
        return currentServerTrafficSecret;
    }

    public void setCurrentServerTrafficSecret(byte[] currentServerTrafficSecret) {
        this.currentServerTrafficSecret = currentServerTrafficSecret;
    }

    /**
     * Null until keepReceivedFinished runs, and null again after onStart.
     */
    public GrowableBuffer getReceivedFinished() {
        return receivedFinished;
    }

    /**
     * Keeps the bytes from start to the limit of buf (a whole Finished message) and puts the
     * position back to start, as HandshakeUtil.updateTranscript does.
     */
    public void keepReceivedFinished(ByteBuffer buf, int start) {
        // A new buffer on each call, so only the most recent Finished is held and an earlier one
        // is discarded.
        receivedFinished = new GrowableBuffer();
        // Rewinding first makes the copy begin at the message start whatever position the caller
        // had reached; the copy runs to buf's limit.
        buf.position(start);
        receivedFinished.append(buf);
        // Restoring the position lets the caller go on to parse or hash the same bytes after they
        // are kept.
        buf.position(start);
    }

    /**
     * Left to subclasses; tasks such as Tls13RecvCertificateTask and the KeyUpdate tasks use it to
     * tell which side they run on.
     */
    @Override
    public abstract boolean isServer();

    @Override
    public void onStart() {
        // Drops references without zeroing, so every getter returns null until the new handshake
        // sets it; a new field must be reset here as well.
        legacySessionId = null;
        pskCredential = null;
        supportedGroups = null;
        selectedGroup = null;
        keyPair = null;
        peerPublicKey = null;
        pskKeyExchangeModes = null;
        statusRequest = null;
        earlySecret = null;
        handshakeSecret = null;
        serverHelloTranscriptHash = null;
        masterSecret = null;
        serverFinishedTranscriptHash = null;
        currentClientTrafficSecret = null;
        serverWriteKey = null;
        serverWriteIv = null;
        clientWriteKey = null;
        clientWriteIv = null;
        currentServerTrafficSecret = null;
        receivedFinished = null;
    }

    /**
     * Wipes the handshake secrets. The current traffic secrets (currentServerTrafficSecret,
     * currentClientTrafficSecret) stay: KeyUpdate chains from them after the handshake.
     */
    @Override
    public void onFinish() {
        // The references stay after wiping, so until the next onStart these getters return
        // zero-filled arrays rather than null.
        wipe(earlySecret);
        wipe(handshakeSecret);
        wipe(masterSecret);
    }

    /**
     * Zeroes the array in place; a secret that was never set is skipped.
     */
    private static void wipe(byte[] secret) {
        if (secret != null) {
            SensitiveDataCleaner.clear(secret);
        }
    }
}
