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
 * it through HandshakeContext.getHandshakeListener(). Several slots keep the names of other values
 * (see Tls13KeySchedule): finishedVerifyData is the legacy session id, clientTrafficSecret the
 * handshake secret, pskBinderKey the transcript hash up to the ServerHello,
 * serverHandshakeTrafficSecret/clientAppTrafficSecret the server write key/IV,
 * serverAppTrafficSecret/exporterSecret the client write key/IV, serverFinishedKey the current
 * server traffic secret, clientKeyMaterial the current client traffic secret and transcriptHash
 * the transcript hash up to the server Finished.
 */
public abstract class HandshakeContext2 implements HandshakeListener {

    private byte[] finishedVerifyData;
    private PskCredential keySchedule;
    private List<NamedGroup> supportedGroups;
    private NamedGroup selectedGroup;
    private KeyPair keyPair;
    private PublicKey peerPublicKey;
    private PSKExchangeModes pskKeyExchangeModes;
    private CertificateStatusRequestExtension statusRequest;
    private byte[] earlySecret;
    private byte[] clientTrafficSecret;
    private byte[] pskBinderKey;
    private byte[] masterSecret;
    private byte[] transcriptHash;
    private byte[] clientKeyMaterial;
    private byte[] serverHandshakeTrafficSecret;
    private byte[] clientAppTrafficSecret;
    private byte[] serverAppTrafficSecret;
    private byte[] exporterSecret;
    private byte[] serverFinishedKey;
    /**
     * The bytes of the last Finished message received.
     */
    private GrowableBuffer fragmentBuffer;

    public byte[] getFinishedVerifyData() {
        return finishedVerifyData;
    }

    public void setFinishedVerifyData(byte[] finishedVerifyData) {
        this.finishedVerifyData = finishedVerifyData;
    }

    public PskCredential getKeySchedule() {
        return keySchedule;
    }

    public void setKeySchedule(PskCredential keySchedule) {
        this.keySchedule = keySchedule;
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

    public byte[] getClientTrafficSecret() {
        return clientTrafficSecret;
    }

    public void setClientTrafficSecret(byte[] clientTrafficSecret) {
        this.clientTrafficSecret = clientTrafficSecret;
    }

    public byte[] getPskBinderKey() {
        return pskBinderKey;
    }

    public void setPskBinderKey(byte[] pskBinderKey) {
        this.pskBinderKey = pskBinderKey;
    }

    public byte[] getMasterSecret() {
        return masterSecret;
    }

    public void setMasterSecret(byte[] masterSecret) {
        this.masterSecret = masterSecret;
    }

    public byte[] getTranscriptHash() {
        return transcriptHash;
    }

    public void setTranscriptHash(byte[] transcriptHash) {
        this.transcriptHash = transcriptHash;
    }

    public byte[] getClientKeyMaterial() {
        return clientKeyMaterial;
    }

    public void setClientKeyMaterial(byte[] clientKeyMaterial) {
        this.clientKeyMaterial = clientKeyMaterial;
    }

    public byte[] getServerHandshakeTrafficSecret() {
        return serverHandshakeTrafficSecret;
    }

    public void setServerHandshakeTrafficSecret(byte[] serverHandshakeTrafficSecret) {
        this.serverHandshakeTrafficSecret = serverHandshakeTrafficSecret;
    }

    public byte[] getClientAppTrafficSecret() {
        return clientAppTrafficSecret;
    }

    public void setClientAppTrafficSecret(byte[] clientAppTrafficSecret) {
        this.clientAppTrafficSecret = clientAppTrafficSecret;
    }

    public byte[] getServerAppTrafficSecret() {
        return serverAppTrafficSecret;
    }

    public void setServerAppTrafficSecret(byte[] serverAppTrafficSecret) {
        this.serverAppTrafficSecret = serverAppTrafficSecret;
    }

    public byte[] getExporterSecret() {
        return exporterSecret;
    }

    public void setExporterSecret(byte[] exporterSecret) {
        this.exporterSecret = exporterSecret;
    }

    public byte[] getServerFinishedKey() {
        return serverFinishedKey;
    }

    public void setServerFinishedKey(byte[] serverFinishedKey) {
        this.serverFinishedKey = serverFinishedKey;
    }

    public GrowableBuffer getFragmentBuffer() {
        return fragmentBuffer;
    }

    /**
     * Keeps the bytes from start to the limit of buf (a whole Finished message) and puts the
     * position back to start, as HandshakeUtil.updateTranscript does.
     */
    public void parseFragment(ByteBuffer buf, int start) {
        fragmentBuffer = new GrowableBuffer();
        buf.position(start);
        fragmentBuffer.append(buf);
        buf.position(start);
    }

    @Override
    public abstract boolean isServer();

    @Override
    public void onStart() {
        finishedVerifyData = null;
        keySchedule = null;
        supportedGroups = null;
        selectedGroup = null;
        keyPair = null;
        peerPublicKey = null;
        pskKeyExchangeModes = null;
        statusRequest = null;
        earlySecret = null;
        clientTrafficSecret = null;
        pskBinderKey = null;
        masterSecret = null;
        transcriptHash = null;
        clientKeyMaterial = null;
        serverHandshakeTrafficSecret = null;
        clientAppTrafficSecret = null;
        serverAppTrafficSecret = null;
        exporterSecret = null;
        serverFinishedKey = null;
        fragmentBuffer = null;
    }

    /**
     * Wipes the handshake secrets. The current traffic secrets (serverFinishedKey,
     * clientKeyMaterial) stay: KeyUpdate chains from them after the handshake.
     */
    @Override
    public void onFinish() {
        wipe(earlySecret);
        wipe(clientTrafficSecret);
        wipe(masterSecret);
    }

    private static void wipe(byte[] secret) {
        if (secret != null) {
            SensitiveDataCleaner.clear(secret);
        }
    }
}
