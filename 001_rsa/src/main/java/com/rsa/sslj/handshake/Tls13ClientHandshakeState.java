/*
 * Extends the TLS 1.3 handshake state with data only the client keeps during one handshake. This
 * covers the ephemeral key pairs per named group, the certificate chain, private key and
 * authentication algorithm for client authentication, and flags for a certificate request and
 * resumption. onStart resets all of it at the start of each handshake, and onFinish wipes the key
 * pair material, each after the parent state's own step.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.EnumMap;

/**
 * Client-only handshake state: ephemeral key pairs per group, client credentials and request
 * flags.
 */
public class Tls13ClientHandshakeState extends Tls13HandshakeState {

    /**
     * An EnumMap holds at most one key pair per group and rejects null keys.
     */
    private final EnumMap<NamedGroup, KeyPair> ephemeralKeys = new EnumMap<>(NamedGroup.class);
    private X509Certificate[] certificateChain;
    private PrivateKey privateKey;
    private String authAlgorithm;
    private boolean clientCertRequested;
    /**
     * Set and read only through its accessors, independent of which groups the key map holds.
     */
    private NamedGroup ephemeralGroup;
    private boolean resumption;

    public void addEphemeralKey(NamedGroup group, KeyPair kp) {
        // A second key for the same group is refused rather than replacing the first.
        if (this.ephemeralKeys.containsKey(group)) {
            throw new EngineRuntimeException("Can't have two ephemeral keys for the same group");
        }
        this.ephemeralKeys.put(group, kp);
    }

    public KeyPair getEphemeralKey(NamedGroup group) {
        // Null when no key pair was added for the group.
        return this.ephemeralKeys.get(group);
    }

    public X509Certificate[] getCertificateChain() {
        return this.certificateChain;
    }

    public void setCertificateChain(X509Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public String getAuthAlgorithm() {
        return this.authAlgorithm;
    }

    public void setAuthAlgorithm(String authAlgorithm) {
        this.authAlgorithm = authAlgorithm;
    }

    public boolean isClientCertRequested() {
        return this.clientCertRequested;
    }

    public void setClientCertRequested(boolean clientCertRequested) {
        this.clientCertRequested = clientCertRequested;
    }

    public NamedGroup getEphemeralGroup() {
        return this.ephemeralGroup;
    }

    public void setEphemeralGroup(NamedGroup ephemeralGroup) {
        this.ephemeralGroup = ephemeralGroup;
    }

    public boolean isResumption() {
        return this.resumption;
    }

    public void setResumption(boolean b) {
        this.resumption = b;
    }

    @Override
    public boolean isServer() {
        // Fixed false, so on this side the key-applying helpers treat client keys as write keys
        // and server keys as read keys.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every field goes back to its empty value so nothing carries over into a new handshake.
        this.ephemeralKeys.clear();
        this.certificateChain = null;
        this.privateKey = null;
        this.authAlgorithm = null;
        this.ephemeralGroup = null;
        this.resumption = false;
        this.clientCertRequested = false;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Key pair material is cleared when the handshake finishes.
        for(KeyPair kp: this.ephemeralKeys.values()) {
            // The wiped pairs stay in the map; the next onStart removes them.
            SensitiveDataCleaner.clear(kp);
        }
    }

}
