/*
 * Holds the mutable state of one handshake that every task reads and writes: the negotiated
 * version and suite, both randoms, the transcript, the next expected message type, SNI data,
 * renegotiation verify data and a set of extension handlers. Tasks find their side's per-handshake
 * state by casting the handshake listener. Before a new handshake, resetConnectionState clears the
 * negotiated values, calls the listener's onStart and drops the handlers, while connection-level
 * values stay. resetHandshakeParameters also clears the enabled lists. Handlers are kept one per
 * type and sorted lazily, only when getSortedEntries runs after a change.
 */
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

public class HandshakeContext {

    private ValidatedCredential credential;
    
    private SignatureScheme signatureScheme;
    
    /**
     * SendClientHelloTask writes this value, and deriveKeys seeds the key block with the server
     * random followed by this one.
     */
    private byte[] clientRandom;
    private byte[] serverRandom;
    
    /**
     * Every later task takes the hash, key sizes and exchange type from this suite; it is null
     * after a reset until a suite is chosen.
     */
    private CipherSuite cipherSuite;
    
    private PrivateKey privateKey;
    
    /**
     * SendClientHelloTask calls contains on this list to decide whether a cached session's version
     * is still enabled.
     */
    private List<ProtocolVersion> enabledVersions;
    
    protected List<CipherSuite> cipherSuites;
    
    private boolean sessionCreationEnabled;
    /**
     * Key derivation writes the master secret into this session, and HandshakeResetTask later
     * stamps it, so it must be set before either runs.
     */
    private SSLSessionImpl session;
    private boolean handshaking;
    
    /**
     * Host and port together key the client session cache; a port of -1 skips the lookup.
     */
    private String host;
    private int port;
    
    /**
     * Handed to each client key exchange constructor in SendClientKeyExchangeTask.
     */
    protected byte[] premasterSecret;
    
    private ProtocolVersion negotiatedVersion;
    /**
     * usesStrongHash compares this with the TLS 1.2 code to choose the PRF hash; it is also passed
     * into master secret and Finished computation.
     */
    private int negotiatedVersionCode;
    private boolean wantClientAuth;
    private boolean needClientAuth;
    /**
     * Tasks compare an incoming message's type with this code and raise unexpected_message on a
     * mismatch, then set the type they expect next.
     */
    private int expectedMessageType;
    
    private byte[] previousTranscript;
    private byte[] retryTranscript;
    
    /**
     * Null until the first message is hashed, when updateTranscript creates it, so tasks that call
     * toByteArray on it need a message sent or received first.
     */
    private GrowableBuffer transcript;
    
    /**
     * When this is null, ProcessServerKeyExchangeTask skips all its checks; every reset clears it.
     */
    private ServerKeyExchange serverKeyExchange;
    
    private boolean initialHandshake;
    
    // Security level
    private SuiteBMode suiteBMode;

    /**
     * SendClientHelloTask also sets this when it binds a cached session;
     * ProcessChangeCipherSpecTask and SendFinishedTask read it.
     */
    private boolean handshakeComplete;
    
    /**
     * Holds at most one handler per getExtensionType value, because addEntry replaces any existing
     * one.
     */
    private final List<TlsExtension> entries = new ArrayList<TlsExtension>();
    
    /**
     * Every addEntry sets this to false, so the next getSortedEntries sorts once; removals leave a
     * sorted list sorted.
     */
    private boolean sorted;
    private final Comparator<TlsExtension> entryComparator = new EntryComparator(); 
    
    /**
     * ProcessCertificateTask replaces this with each received chain; a chain with no certificate
     * never reaches here.
     */
    private X509Certificate[] peerCertificates;
    
    private List<SniServerName> serverNames;
    private Collection<SniMatcher> sniMatchers;
    private SniServerName matchedServerName;
    private boolean serverNameAccepted;
    
    private boolean secureRenegotiation;
    /**
     * HandshakeResetTask sets this to the finished handshake's session.
     */
    private SSLSessionImpl sessionToResume;
    
    /**
     * These start as empty arrays, so a first ClientHello gets empty verify data rather than null.
     */
    private byte[] serverVerifyData = new byte[0];
    private byte[] clientVerifyData = new byte[0];
    
    private boolean secureRenegotiationSupported;
    
    private boolean helloRetryReceived;
    
    /**
     * True by default, so the master secret is derived from the transcript unless this is turned
     * off.
     */
    private boolean extendedMasterSecret = true;
    
    /**
     * Tasks cast this to HandshakeState or ClientHandshakeState, so it must be one of those for
     * the client tasks to run.
     */
    private HandshakeListener handshakeListener;
    
    public ValidatedCredential getCredential() {
    return credential;
}

    public void setCredential(ValidatedCredential credential) {
    this.credential = credential;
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

    public SignatureScheme getSignatureScheme() {
    return signatureScheme;
}

    public void setSignatureScheme(SignatureScheme signatureScheme) {
    this.signatureScheme = signatureScheme;
}

    public PrivateKey getPrivateKey() {
    return privateKey;
}

    public void setPrivateKey(PrivateKey privateKey) {
this.privateKey = privateKey;
}
    
    public List<ProtocolVersion> getEnabledVersions() {
    return enabledVersions;
}

    public void setEnabledVersions(List<ProtocolVersion> enabledVersions) {
    this.enabledVersions = enabledVersions;
}

    public List<CipherSuite> getCipherSuites() {
    return cipherSuites;
}

    public void setCipherSuites(List<CipherSuite> cipherSuites) {
    this.cipherSuites = cipherSuites;
}

    public boolean isSessionCreationEnabled() {
    return sessionCreationEnabled;
}

    public void setSessionCreationEnabled(boolean sessionCreationEnabled) {
    this.sessionCreationEnabled = sessionCreationEnabled;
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

    public boolean isHandshaking() {
    return handshaking;
}

    public void setHandshaking(boolean handshaking) {
    this.handshaking = handshaking;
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

    public ProtocolVersion getNegotiatedVersion() {
    return negotiatedVersion;
}

    public void setNegotiatedVersion(ProtocolVersion negotiatedVersion) {
    this.negotiatedVersion = negotiatedVersion;
}

    public int getNegotiatedVersionCode() {
    return negotiatedVersionCode;
}

    public void setNegotiatedVersionCode(int negotiatedVersionCode) {
    this.negotiatedVersionCode = negotiatedVersionCode;
}

    public boolean isNeedClientAuth() {
    return needClientAuth;
}

    public void setNeedClientAuth(boolean needClientAuth) {
    this.needClientAuth = needClientAuth;
}

    public boolean isWantClientAuth() {
    return wantClientAuth;
}

    public void setWantClientAuth(boolean wantClientAuth) {
    this.wantClientAuth = wantClientAuth;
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

    public byte[] getRetryTranscript() {
    return retryTranscript;
}

    public void setRetryTranscript(byte[] retryTranscript) {
    this.retryTranscript = retryTranscript;
}

    public byte[] getPreviousTranscript() {
    return previousTranscript;
}

    public void setPreviousTranscript(byte[] previousTranscript) {
    this.previousTranscript = previousTranscript;
}

    public ServerKeyExchange getServerKeyExchange() {
    return serverKeyExchange;
}

    public void setServerKeyExchange(ServerKeyExchange serverKeyExchange) {
    this.serverKeyExchange = serverKeyExchange;
}

    public boolean isInitialHandshake() {
    return initialHandshake;
}

    public void setInitialHandshake(boolean initialHandshake) {
    this.initialHandshake = initialHandshake;
}

    public SuiteBMode getSuiteBMode() {
    return suiteBMode;
}

    public void setSuiteBMode(SuiteBMode suiteBMode) {
    this.suiteBMode = suiteBMode;
}

    public byte[] getClientVerifyData() {
    return clientVerifyData;
}

    public void setClientVerifyData(byte[] clientVerifyData) {
    this.clientVerifyData = clientVerifyData;
}

    public byte[] getServerVerifyData() {
    return serverVerifyData;
}

    public void setServerVerifyData(byte[] serverVerifyData) {
    this.serverVerifyData = serverVerifyData;
}

    public boolean isSecureRenegotiationSupported() {
    return secureRenegotiationSupported;
}

    public void setSecureRenegotiationSupported(boolean secureRenegotiationSupported) {
    this.secureRenegotiationSupported = secureRenegotiationSupported;
}

    public boolean isHandshakeComplete() {
    return handshakeComplete;
}

    public void setHandshakeComplete(boolean handshakeComplete) {
    this.handshakeComplete = handshakeComplete;
}

    public boolean isHelloRetryReceived() {
    return helloRetryReceived;
}

    public void setHelloRetryReceived(boolean helloRetryReceived) {
    this.helloRetryReceived = helloRetryReceived;
}

    public boolean isExtendedMasterSecret() {
        return extendedMasterSecret;
    }

    public void setExtendedMasterSecret(boolean extendedMasterSecret) {
        this.extendedMasterSecret = extendedMasterSecret;
    }
    
    /**
     * With no listener set, resetConnectionState skips the onStart call.
     */
    public void setHandshakeListener(HandshakeListener handshakeListener) {
        this.handshakeListener = handshakeListener;
    }
    
    public HandshakeListener getHandshakeListener() {
        return handshakeListener;
    }
    
    /**
     * Adds the <code>TlsExtension</code> to the collection of
     * record handlers, replacing any existing handler of the same type.
     */
    public void addEntry(TlsExtension entry) {
        // Same type means getExtensionType returns the same reference, as tested in findEntry.
        if(findEntry(entry.getExtensionType()) != null) {
            // Removing first keeps at most one handler per type; the new one goes to the end,
            // after the handlers already there.
            removeEntry(entry.getExtensionType());
        }
        entries.add(entry);
        sorted = false;
    }
    
    /**
     * Removes the <code>TlsExtension</code> with the specified type.
     */
    public void removeEntry(TlsExtensionType type) {
        // Does nothing when no handler has the type; when one does, the list is scanned twice.
        if(findEntry(type) != null) {
            entries.remove(findEntry(type));
        }
    }
    
    /**
     * Returns an ordered list of the record handlers.
     */
    public List<TlsExtension> getSortedEntries() {
        // Returns the internal list itself, so callers see the context's handlers and can change
        // them.
        if(sorted)
            return entries;
        Collections.sort(entries, entryComparator);
        sorted = true;
        return entries;
    }
    
    /**
     * Return the <code>TlsExtension</code> with the specified type if found,
     * otherwise null is returned.
     */
    public TlsExtension findEntry(TlsExtensionType type) {
        // A linear scan that compares types by reference and returns the first match; after
        // addEntry there is at most one.
        for(TlsExtension entry : entries) {
            if(entry.getExtensionType() == type) {
                return entry;
            }
        }
        
        return null;
    }
    
    /**
     * Orders handlers by the getSortOrder of their getExtensionType, smallest first. For example,
     * orders 5 and 3 give 5 - 3 = 2, so the handler with 3 sorts first. Collections.sort is
     * stable, so equal orders keep their insertion order.
     */
    static class EntryComparator implements Comparator {
        
        /**
         * Looks up each handler's type order; a handler whose type is null throws
         * NullPointerException here.
         */
        public int compareEntries(TlsExtension rh1, TlsExtension rh2) {
            // The difference is negative, zero or positive as the first order is smaller than,
            // equal to or larger than the second.
            return rh1.getExtensionType().getSortOrder() - rh2.getExtensionType().getSortOrder();
        }
        
        @Override
        public int compare(Object arg0, Object arg1) {
            // Anything other than a TlsExtension fails here with ClassCastException.
            return compareEntries((TlsExtension) arg0, (TlsExtension) arg1);
        }
    }

    public X509Certificate[] getPeerCertificates() {
        return peerCertificates;
    }

    public void setPeerCertificates(X509Certificate[] peerCertificates) {
        this.peerCertificates = peerCertificates;
    }
    
    public void setServerNames(List<SniServerName> serverNames) {
        this.serverNames = serverNames;
    }
    
    public List<SniServerName> getServerNames() {
        return this.serverNames;
    }
    
    public void setSniMatchers(Collection<SniMatcher> sniMatchers) {
        this.sniMatchers = sniMatchers;
    }
    
    public Collection<SniMatcher> getSniMatchers() {
        return this.sniMatchers;
    }
    
    public void setMatchedServerName(SniServerName matchedServerName) {
        this.matchedServerName = matchedServerName;
    }
    
    public SniServerName getMatchedServerName() {
        return this.matchedServerName;
    }
    
    public void setServerNameAccepted(boolean serverNameAccepted) {
        this.serverNameAccepted = serverNameAccepted;
    }
    
    public boolean isServerNameAccepted() {
        return this.serverNameAccepted;
    }
    
    /**
     * Reset all parameters in preparation for the start of a new handshake
     * while retaining mature connection information.
     */
    public void resetHandshakeParameters() {
        // The enabled version and cipher suite lists are cleared too. They must be set
        // again before SendClientHelloTask runs, because it calls contains on both.
        cipherSuites = null;
        enabledVersions = null;
        sessionCreationEnabled = false;
        // Everything resetConnectionState clears is cleared here too.
        resetConnectionState();
    }
    
    /**
     * Reset the state for a new handshake while retaining mature
     * connection information.
     */
    public void resetConnectionState() {
        // Host, port, session to resume, peer certificates, Finished verify data, premaster secret and
        // private key survive this reset. ProcessCertificateTask relies on the old peer
        // certificates when renegotiating.
        cipherSuite = null;
        // deriveKeys reads both randoms, so the new hellos must set them again before keys are
        // derived.
        clientRandom = null;
        serverRandom = null;
        signatureScheme = null;
        session = null;
        negotiatedVersion = null;
        // The version code goes back to zero, with ClientHello as the first expected message.
        negotiatedVersionCode = 0;
        // Starting at ClientHello suits a server waiting for a client's first message; on a
        // client, SendClientHelloTask then sets ServerHello.
        expectedMessageType = HandshakeType.CLIENT_HELLO.getCode();
        // Dropping all three transcripts means the new handshake hashes only its own messages.
        transcript = null;
        previousTranscript = null;
        retryTranscript = null;
        serverKeyExchange = null;
        handshakeComplete = false;
        // The listener is notified partway through the reset. The fields above are already
        // cleared, but the handlers and the matched server name below are not yet.
        if (handshakeListener != null) {
            // For a client, onStart clears the ClientHandshakeState fields after the base state's
            // own reset.
            handshakeListener.onStart();
        }
        // The sorted flag stays as it was, which is harmless because an empty list is in order.
        entries.clear();
        // The SNI server names and matchers survive; only the match result and its acceptance are
        // cleared.
        matchedServerName = null;
        serverNameAccepted = false;
    }
}
