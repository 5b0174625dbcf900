package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.GrowableBuffer;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Mutable state for one handshake, shared by the handshake tasks. Getters hand back the stored
 * arrays and lists themselves, not copies, so callers share them with this context. The two reset
 * methods clear only the per-handshake part. Fields they leave alone carry over into the next
 * handshake.
 */
public class HandshakeContext {

    private ValidatedCredential protocolVersion;
    
    private SignatureScheme keyExchange;
    
    private byte[] clientRandom;
    private byte[] serverRandom;
    
    private CipherSuite cipherSuite;
    
    private PrivateKey privateKey;
    
    private List<ProtocolVersion> compressionMethods;
    
    protected List<CipherSuite> cipherSuites;
    
    private boolean sessionReused;
    private SSLSessionImpl session;
    private boolean renegotiating;
    
    private String host;
    private int port;
    
    protected byte[] premasterSecret;
    
    private ProtocolVersion selectedCompression;
    private int messageSequence;
    private boolean encryptionEnabled;
    private boolean useExtendedMasterSecret;
    private int expectedMessageType;
    
    private byte[] localVerifyData;
    private byte[] peerVerifyData;
    
    private GrowableBuffer transcript;
    
    private ServerKeyExchange keySchedule;
    
    private boolean encryptionSwitched;
    
    // Security level
    private SuiteBMode suiteBMode;

    private boolean handshakeComplete;
    
    /**
     * Holds at most one handler per getExtensionType value, because addEntry replaces any existing
     * one.
     */
    private final List<RecordHandler> entries = new ArrayList<RecordHandler>();
    
    /**
     * True once entries have been sorted and nothing has been added since. While it is set,
     * getSortedEntries returns the list without sorting. addEntry clears it.
     */
    private boolean sortNeeded;
    private final Comparator<RecordHandler> entryComparator = new EntryComparator(); 
    
    private X509Certificate[] peerCertificates;
    
    private List<SniServerName> certificateAuthorities;
    private Collection<SniMatcher> trustedCertificates;
    private SniServerName certificateRequest;
    private boolean clientAuthRequested;
    
    private boolean secureRenegotiation;
    private SSLSessionImpl sessionToResume;
    
    /**
     * Both start empty rather than null and neither reset clears them. The verify data stored by
     * SendFinishedTask is therefore still present when the next ClientHello is built.
     */
    private byte[] clientHandshakeHash = new byte[0];
    private byte[] serverHandshakeHash = new byte[0];
    
    private boolean sessionTicketSupported;
    
    private boolean peerAuthenticated;
    
    /**
     * Defaults to true and survives both resets. ProcessServerHelloDoneTask uses it to choose
     * between the extended and the plain master secret derivation.
     */
    private boolean verifyPeer = true;
    
    /**
     * Also receives onStart from resetConnectionState. Several tasks cast it to HandshakeState or
     * ClientHandshakeState.
     */
    private HandshakeListener handshakeListener;
    
    public ValidatedCredential getProtocolVersion() {
    return protocolVersion;
}

    public void setProtocolVersion(ValidatedCredential protocolVersion) {
    this.protocolVersion = protocolVersion;
}

    public CipherSuite getCipherSuite() {
    return cipherSuite;
}

    public void setCipherSuite(CipherSuite cipherSuite) {
    this.cipherSuite = cipherSuite;
}

    public byte[] getClientRandom() {
    return clientRandom;
}

    public void setClientRandom(byte[] clientRandom) {
    this.clientRandom = clientRandom;
}

    public byte[] getServerRandom() {
    return serverRandom;
}

    public void setServerRandom(byte[] serverRandom) {
    this.serverRandom = serverRandom;
}

    public SignatureScheme getKeyExchange() {
    return keyExchange;
}

    public void setKeyExchange(SignatureScheme keyExchange) {
    this.keyExchange = keyExchange;
}

    public PrivateKey getPrivateKey() {
    return privateKey;
}

    public void setPrivateKey(PrivateKey privateKey) {
this.privateKey = privateKey;
}
    
    public List<ProtocolVersion> getCompressionMethods() {
    return compressionMethods;
}

    public void setCompressionMethods(List<ProtocolVersion> compressionMethods) {
    this.compressionMethods = compressionMethods;
}

    public List<CipherSuite> getCipherSuites() {
    return cipherSuites;
}

    public void setCipherSuites(List<CipherSuite> cipherSuites) {
    this.cipherSuites = cipherSuites;
}

    public boolean isSessionReused() {
    return sessionReused;
}

    public void setSessionReused(boolean sessionReused) {
    this.sessionReused = sessionReused;
}

    public SSLSessionImpl getSession() {
    return session;
}

    public void setSession(SSLSessionImpl session) {
    this.session = session;
}

    public SSLSessionImpl getSessionToResume() {
    return sessionToResume;
}

    public void setSessionToResume(SSLSessionImpl sessionToResume) {
    this.sessionToResume = sessionToResume;
}

    public boolean isRenegotiating() {
    return renegotiating;
}

    public void setRenegotiating(boolean renegotiating) {
    this.renegotiating = renegotiating;
}

    public String getHost() {
    return host;
}

    public void setHost(String host) {
    this.host = host;
}

    public int getPort() {
    return port;
}

    public void setPort(int port) {
    this.port = port;
}

    public byte[] getPremasterSecret() {
    return premasterSecret;
}

    public void setPremasterSecret(byte[] premasterSecret) {
    this.premasterSecret = premasterSecret;
}

    public ProtocolVersion getSelectedCompression() {
    return selectedCompression;
}

    public void setSelectedCompression(ProtocolVersion selectedCompression) {
    this.selectedCompression = selectedCompression;
}

    public int getMessageSequence() {
    return messageSequence;
}

    public void setMessageSequence(int messageSequence) {
    this.messageSequence = messageSequence;
}

    public boolean isUseExtendedMasterSecret() {
    return useExtendedMasterSecret;
}

    public void setUseExtendedMasterSecret(boolean useExtendedMasterSecret) {
    this.useExtendedMasterSecret = useExtendedMasterSecret;
}

    public boolean isEncryptionEnabled() {
    return encryptionEnabled;
}

    public void setEncryptionEnabled(boolean encryptionEnabled) {
    this.encryptionEnabled = encryptionEnabled;
}

    public int getExpectedMessageType() {
    return expectedMessageType;
}

    public void setExpectedMessageType(int expectedMessageType) {
    this.expectedMessageType = expectedMessageType;
}

    public boolean isSecureRenegotiation() {
    return secureRenegotiation;
}

    public void setSecureRenegotiation(boolean secureRenegotiation) {
    this.secureRenegotiation = secureRenegotiation;
}

    public GrowableBuffer getTranscript() {
    return transcript;
}

    public void setTranscript(GrowableBuffer transcript) {
    this.transcript = transcript;
}

    public byte[] getPeerVerifyData() {
    return peerVerifyData;
}

    public void setPeerVerifyData(byte[] peerVerifyData) {
    this.peerVerifyData = peerVerifyData;
}

    public byte[] getLocalVerifyData() {
    return localVerifyData;
}

    public void setLocalVerifyData(byte[] localVerifyData) {
    this.localVerifyData = localVerifyData;
}

    public ServerKeyExchange getKeySchedule() {
    return keySchedule;
}

    public void setKeySchedule(ServerKeyExchange keySchedule) {
    this.keySchedule = keySchedule;
}

    public boolean isEncryptionSwitched() {
    return encryptionSwitched;
}

    public void setEncryptionSwitched(boolean encryptionSwitched) {
    this.encryptionSwitched = encryptionSwitched;
}

    public SuiteBMode getSuiteBMode() {
    return suiteBMode;
}

    public void setSuiteBMode(SuiteBMode suiteBMode) {
    this.suiteBMode = suiteBMode;
}

    public byte[] getServerHandshakeHash() {
    return serverHandshakeHash;
}

    public void setServerHandshakeHash(byte[] serverHandshakeHash) {
    this.serverHandshakeHash = serverHandshakeHash;
}

    public byte[] getClientHandshakeHash() {
    return clientHandshakeHash;
}

    public void setClientHandshakeHash(byte[] clientHandshakeHash) {
    this.clientHandshakeHash = clientHandshakeHash;
}

    public boolean isSessionTicketSupported() {
    return sessionTicketSupported;
}

    public void setSessionTicketSupported(boolean sessionTicketSupported) {
    this.sessionTicketSupported = sessionTicketSupported;
}

    public boolean isHandshakeComplete() {
    return handshakeComplete;
}

    public void setHandshakeComplete(boolean handshakeComplete) {
    this.handshakeComplete = handshakeComplete;
}

    public boolean isPeerAuthenticated() {
    return peerAuthenticated;
}

    public void setPeerAuthenticated(boolean peerAuthenticated) {
    this.peerAuthenticated = peerAuthenticated;
}

    public boolean isVerifyPeer() {
        return verifyPeer;
    }

    public void setVerifyPeer(boolean verifyPeer) {
        this.verifyPeer = verifyPeer;
    }
    
    public void setHandshakeListener(HandshakeListener handshakeListener) {
        this.handshakeListener = handshakeListener;
    }
    
    public HandshakeListener getHandshakeListener() {
        return handshakeListener;
    }
    
    /**
     * Adds the <code>RecordHandler</code> to the collection of
     * record handlers, replacing any existing handler of the same type.
     */
    public void addEntry(RecordHandler entry) {
        // Same type means getExtensionType returns the same reference, as tested in findEntry.
        if(findEntry(entry.getExtensionType()) != null) {
            removeEntry(entry.getExtensionType());
        }
        // Appended at the end; the order is restored only by the next getSortedEntries call.
        entries.add(entry);
        // Forces the next getSortedEntries call to sort again.
        sortNeeded = false;
    }
    
    /**
     * Removes the <code>RecordHandler</code> with the specified type.
     */
    public void removeEntry(TlsExtensionType type) {
        // Does nothing when no handler has this type. Removal keeps the remaining order, so the
        // sort flag stays as it is.
        if(findEntry(type) != null) {
            entries.remove(findEntry(type));
        }
    }
    
    /**
     * Returns an ordered list of the record handlers.
     */
    public List<RecordHandler> getSortedEntries() {
        // No add since the last sort, so the list is already ordered.
        if(sortNeeded)
            return entries;
        // Sorts in place and returns the live backing list. Later adds and removals show through
        // to any caller that keeps it.
        Collections.sort(entries, entryComparator);
        sortNeeded = true;
        return entries;
    }
    
    /**
     * Return the <code>RecordHandler</code> with the specified type if found,
     * otherwise null is returned.
     */
    public RecordHandler findEntry(TlsExtensionType type) {
        // Compares with ==, not equals. Returns the first match, which is the only one as long as
        // handlers are added through addEntry.
        for(RecordHandler entry : entries) {
            if(entry.getExtensionType() == type) {
                return entry;
            }
        }
        
        // Null also for an empty list.
        return null;
    }
    
    /**
     * Orders handlers by the getSortOrder of their getExtensionType, smallest first. For example,
     * orders 5 and 3 give 5 - 3 = 2, so the handler with 3 sorts first. Collections.sort is
     * stable, so equal orders keep their insertion order.
     */
    static class EntryComparator implements Comparator {
        
        public int compareEntries(RecordHandler rh1, RecordHandler rh2) {
            return rh1.getExtensionType().getSortOrder() - rh2.getExtensionType().getSortOrder();
        }
        
        @Override
        public int compare(Object arg0, Object arg1) {
            // Anything other than a RecordHandler fails here with ClassCastException.
            return compareEntries((RecordHandler) arg0, (RecordHandler) arg1);
        }
    }

    public X509Certificate[] getPeerCertificates() {
        return peerCertificates;
    }

    public void setPeerCertificates(X509Certificate[] peerCertificates) {
        this.peerCertificates = peerCertificates;
    }
    
    public void setCertificateAuthorities(List<SniServerName> certificateAuthorities) {
        this.certificateAuthorities = certificateAuthorities;
    }
    
    public List<SniServerName> getCertificateAuthorities() {
        return this.certificateAuthorities;
    }
    
    public void setTrustedCertificates(Collection<SniMatcher> trustedCertificates) {
        this.trustedCertificates = trustedCertificates;
    }
    
    public Collection<SniMatcher> getTrustedCertificates() {
        return this.trustedCertificates;
    }
    
    public void setCertificateRequest(SniServerName certificateRequest) {
        this.certificateRequest = certificateRequest;
    }
    
    public SniServerName getCertificateRequest() {
        return this.certificateRequest;
    }
    
    public void setClientAuthRequested(boolean clientAuthRequested) {
        this.clientAuthRequested = clientAuthRequested;
    }
    
    public boolean isClientAuthRequested() {
        return this.clientAuthRequested;
    }
    
    /**
     * Reset all parameters in preparation for the start of a new handshake
     * while retaining mature connection information.
     */
    public void resetHandshakeParameters() {
        // The offered cipher suite and compression method lists are cleared too. They must be set
        // again before SendClientHelloTask runs, because it calls contains on both.
        cipherSuites = null;
        compressionMethods = null;
        sessionReused = false;
        resetConnectionState();
    }
    
    /**
     * Reset the state for a new handshake while retaining mature
     * connection information.
     */
    public void resetConnectionState() {
        // Host, port, session to resume, peer certificates, handshake hashes, premaster secret and
        // private key survive this reset. ProcessCertificateTask relies on the old peer
        // certificates when renegotiating.
        cipherSuite = null;
        clientRandom = null;
        serverRandom = null;
        keyExchange = null;
        // Only the current session is dropped; sessionToResume stays available for the next
        // ClientHello.
        session = null;
        selectedCompression = null;
        // Message tracking restarts: sequence back to zero, with ClientHello as the first expected
        // message.
        messageSequence = 0;
        expectedMessageType = HandshakeType.CLIENT_HELLO.getCode();
        // Left null; the first updateTranscript call creates a new buffer.
        transcript = null;
        localVerifyData = null;
        peerVerifyData = null;
        keySchedule = null;
        handshakeComplete = false;
        // The listener is notified partway through the reset. The fields above are already
        // cleared, but the handlers and the certificate request below are not yet.
        if (handshakeListener != null) {
            handshakeListener.onStart();
        }
        // The sort flag is not reset; the list is empty, so a stale flag does no harm until the
        // next addEntry clears it.
        entries.clear();
        certificateRequest = null;
        clientAuthRequested = false;
    }
}
