package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteBuffers;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

/**
 * Internal implementation of the {@link SSLEngine} interface, to manage the state of the handshake protocol, and the application
 * data. This class drives the protocol state machine, wrapping and unwrapping data as required. The handshake itself is handled
 * by a specific {@link HandshakeHandler} instance, that is created when the engine is first used.
 */
public final class SSLEngineImpl extends SSLEngine implements RecordLayer {
    private static final String UNRECOGNIZED_MESSAGE = "Unrecognized SSL message, plaintext connection?";

    /**
     * The maximum size for unencrypted data.
     */
    public static final int MAX_FRAGMENT_LENGTH = 16384;

    /**
     * The length of an SSL record header.
     */
    public static final int RECORD_HEADER_LENGTH = 5;

    public static final int MAX_HANDSHAKE_BUFFER = 320;
    private static final int DEFAULT_FRAGMENT_LENGTH = MAX_FRAGMENT_LENGTH;
    /**
     * The maximum size of unencrypted input.
     */
    public static final int MAX_INPUT_LENGTH = MAX_FRAGMENT_LENGTH;
    /**
     * The maximum size of encrypted data.
     */
    public static final int MAX_ENCRYPTED_RECORD_LENGTH = MAX_INPUT_LENGTH + 64 + 256;

    /**
     * 16384 + 64 + 256 = 16704 bytes. unwrap demands this much room in its destinations and
     * rejects records whose length field exceeds it. With the 5-byte header, an output record is
     * at most 16709 bytes, which is the room wrap requires.
     */
    static final int MAX_ENCRYPTED_LENGTH = MAX_ENCRYPTED_RECORD_LENGTH;
    /**
     * The maximum size for an SSL record.
     */
    public static final int MAX_OUTPUT_RECORD_LENGTH = RECORD_HEADER_LENGTH + MAX_ENCRYPTED_LENGTH;

    private static final String WARNING_LEVEL = "Warning";
    private static final String FATAL_LEVEL = "Fatal";

    /**
     * Holds one decrypted record at a time. It is cleared before and flipped after each record, so
     * nothing carries over between unwrap calls.
     */
    private final ByteBuffer plaintextBuffer = ByteBuffer.allocate(MAX_ENCRYPTED_LENGTH);
    private final SSLContextImpl context;
    private String peerHost;
    private int peerPort = -1;
    private byte[] sessionId;

    private final FIPS140Mode fipsMode;
    private final SuiteBMode suiteBMode;

    private boolean modeSet;
    private boolean useClientMode;
    private boolean appDataAllowed;
    private boolean handshakeFinished;
    private boolean handshakeInProgress = true;

    private ProtocolVersion protocolVersion;
    private boolean outboundClosed;
    private boolean outboundDone;
    private boolean inboundDone;
    private List<ProtocolVersion> enabledProtocols;
    private List<CipherSuite> enabledCipherSuites;
    private boolean enableSessionCreation;
    private boolean wantClientAuth;
    private boolean needClientAuth;
    private List<SniServerName> serverNames;
    private Collection<SniMatcher> sniMatchers;
    private boolean allowUnsafeRenegotiation = SecurityProperties.isRenegotiationEnabled();
    private RecordDecrypter readState = new NullDecrypter();
    private RecordEncrypter writeState = new NullEncrypter();
    private final TaskDispatcher delegatedTasks;
    private HandshakeHandler handshaker;
    private HandshakeHandler pendingHandshaker;
    private int writeFragmentSize = DEFAULT_FRAGMENT_LENGTH;
    /**
     * One above the write default (16385). setReadFragmentSize accepts 64 to 16385.
     */
    private int readFragmentSize = DEFAULT_FRAGMENT_LENGTH + 1;
    /**
     * Sealed outbound records, each flipped and ready to copy. wrap hands out one per call, oldest
     * first.
     */
    private final Deque<ByteBuffer> pendingBuffers = new LinkedList<>();
    /**
     * Content type of the bytes in handshakeBuffer. It starts at 0, so the first queued data only
     * sets it.
     */
    private int lastContentType;
    /**
     * Sized from writeFragmentSize, which must stay declared above this field so that its 16384 is
     * already set. Holds unsealed bytes of one content type until flushHandshakeBuffer seals them.
     */
    private final ByteBuffer handshakeBuffer = ByteBuffer.allocate(writeFragmentSize);
    /**
     * Compared by identity in wrap. FINISHED is reported on the call that hands this record out.
     */
    private ByteBuffer finalBuffer;
    /**
     * -1 means none. Otherwise it holds the first byte of an alert that was split across two
     * records.
     */
    private int pendingByte = -1;
    /**
     * Single-element arrays shared across calls by the one-buffer wrap and unwrap overloads.
     * Sharing them relies on those methods being synchronized.
     */
    private final ByteBuffer[] unwrapBuffers = new ByteBuffer[1];
    private final ByteBuffer[] wrapBuffers = new ByteBuffer[1];
    private String endpointIdAlgorithm;

    @Override
    public String getApplicationProtocol() {
        return "";
    }

    @Override
    public String getHandshakeApplicationProtocol() {
        return "";
    }

    @Override
    public SSLSession getHandshakeSession() {
        return handshakeSession();
    }

    @Override
    public SSLSession getSession() {
        return currentSession();
    }

    /**
     * Constructor for test cases, which allows a mock handshaker to be supplied.
     *
     * @param context    The SSL context for the engine.
     * @param handshaker The handshaker to use when running.
     */
    SSLEngineImpl(SSLContextImpl context, HandshakeHandler handshaker) {
        this(context);
        // createHandshaker picks this up instead of building a handshaker itself.
        pendingHandshaker = handshaker;
    }

    /**
     * Creates a new SSL engine for use with the specified SSL context.
     *
     * @param context The SSL context for the engine.
     */
    public SSLEngineImpl(SSLContextImpl context) {
        this.context = context;

        this.fipsMode = context.getConfig().fipsMode;
        this.suiteBMode = context.getConfig().suiteBMode;
        this.delegatedTasks = new TaskDispatcher();

        initDefaults();
        this.enableSessionCreation = true;
        this.needClientAuth = false;
        this.wantClientAuth = false;
    }

    /**
     * Security properties, when non-empty, override the mode-derived defaults for both suites and
     * protocols.
     */
    private synchronized void initDefaults() {
        enabledCipherSuites = defaultCipherSuites();

        String[] preferredProtocols = SecurityProperties.getClientProtocols();
        if (preferredProtocols.length > 0) {
            setEnabledProtocols(preferredProtocols);
        } else {
            enabledProtocols = ProtocolVersion.getSupportedVersions(fipsMode, suiteBMode);
        }
    }

    protected List<CipherSuite> defaultCipherSuites() {
        String[] preferredSuites = SecurityProperties.getClientCipherSuites();
        if (preferredSuites.length > 0) {
            return CipherSuite.fromNames(preferredSuites);
        }

        return CipherSuite.suitesForSuiteB(fipsMode, suiteBMode);
    }

    /**
     * Sets the host to associate with the engine. Throws an {@link IllegalStateException} once the handshake has started.
     * A null host is ignored, as is a port of -1.
     *
     * @param host the host address
     * @param port the host port
     */
    public void setPeer(String host, int port) {
        // Host and port are fixed once a handshaker exists. A port is only taken along with a
        // non-null host.
        if (handshaker != null) {
            throw new IllegalStateException();
        }

        if (host != null) {
            this.peerHost = host;
            if (port != -1) {
                this.peerPort = port;
            }
        }
    }

    /**
     * Returns the peer host associated with the connection.
     *
     * @return The peer host.
     */
    @Override
    public String getPeerHost() {
        return peerHost;
    }

    /**
     * Returns the peer port associated with the connection.
     *
     * @return The peer port number.
     */
    @Override
    public int getPeerPort() {
        return peerPort;
    }

    /**
     * Sets the session ID handed to the handshaker. Throws an {@link IllegalStateException} once the handshake has started.
     *
     * @param id The session ID.
     */
    public void setSessionId(byte[] id) {
        if (handshaker != null) {
            throw new IllegalStateException();
        }

        this.sessionId = id;
    }

    @Override
    public synchronized void beginHandshake() {
        // ensureHandshaker returns false when it has just created and configured the handshaker.
        // So only an existing handshaker that isn't ready is reconfigured, and only after pending
        // tasks finish. TLS 1.3 has no renegotiation: a KeyUpdate asking the peer to update too
        // renews the keys instead.
        if (ensureHandshaker()) {
            delegatedTasks.awaitCompletion();
            if (!handshaker.isHandshaking()) {
                if (ProtocolVersion.TLS_1_3.equals(currentSession().getProtocolVersion())) {
                    handshaker.sendKeyUpdate(true);
                } else {
                    initHandshake();
                }
            }
        }
    }

    /**
     * Returns true only if a handshaker already existed. Creating one also runs initHandshake, and
     * fails if the client/server mode isn't set.
     */
    private boolean ensureHandshaker() {
        if (handshaker == null) {
            handshaker = createHandshaker();
            initHandshake();
        } else {
            return true;
        }
        return false;
    }

    @Override
    public synchronized void closeInbound() throws SSLException {
        if (!inboundDone) {
            // Read before sendAlert, which may queue output and so change the status to NEED_WRAP.
            boolean handshaking = getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
            sendAlert(AlertDescription.LEVEL_FATAL, AlertDescription.CLOSE_NOTIFY);
            inboundDone = true;
            // Always throws while handshaking. Otherwise it throws only when the property doesn't
            // permit closing without close_notify.
            if (handshaking || !SecurityProperties.isSocketShutdownPermitNoCloseNotify()) {
                throw new SSLException("Inbound closed before receiving peer's close_notify: possible truncation attack?");
            }
        }
    }

    /**
     * Returns whether inbound data has been closed.
     *
     * @return true is inbound data is closed, else false.
     */
    @Override
    public synchronized boolean isInboundDone() {
        return inboundDone;
    }

    @Override
    public synchronized boolean isOutboundDone() {
        return outboundDone;
    }

    /**
     * Signals to the engine that there is no more application data that is expected to be sent. Unless an alert that closes
     * the outbound side was already queued, a {@code close_notify} warning alert is queued.
     */
    @Override
    public synchronized void closeOutbound() {
        // sendAlert with description 0 sets outboundClosed, so a second call queues nothing.
        if (!outboundClosed) {
            sendAlert(AlertDescription.LEVEL_WARNING, AlertDescription.CLOSE_NOTIFY);
        }
    }

    /**
     * Returns a delegated task for this engine.
     *
     * @return a task to run, or null if there is no task to run.
     * @see SSLEngine#getDelegatedTask()
     */
    @Override
    public synchronized Runnable getDelegatedTask() {
        return delegatedTasks.nextRunnable();
    }

    /**
     * Returns whether new SSL sessions may be established by this engine.
     *
     * @return true if new sessions may be established, else false.
     */
    @Override
    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    @Override
    public synchronized SSLEngineResult.HandshakeStatus getHandshakeStatus() {
        if (handshaker == null) {
            return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
        }

        // A failure from a delegated task reports NEED_WRAP, so that the next wrap call rethrows
        // it as a fatal alert.
        if (delegatedTasks.getFailure() != null) {
            return SSLEngineResult.HandshakeStatus.NEED_WRAP;
        }

        // Tasks that are queued or running take priority over any pending output.
        if (!delegatedTasks.getQueue().isEmpty() || delegatedTasks.getActiveCount() > 0) {
            return SSLEngineResult.HandshakeStatus.NEED_TASK;
        }

        // Sealed records or buffered unsealed bytes still have to go out.
        if (!pendingBuffers.isEmpty() || handshakeBuffer.position() > 0) {
            return SSLEngineResult.HandshakeStatus.NEED_WRAP;
        }

        // Closed in either direction, or idle with a handshaker that isn't ready.
        if (outboundDone || inboundDone || (delegatedTasks.getActiveCount() <= 0 && !handshaker.isHandshaking())) {
            return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
        }

        return delegatedTasks.getActiveCount() > 0 ? SSLEngineResult.HandshakeStatus.NEED_TASK : SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
    }

    /**
     * Returns whether the peer must authenticate.
     *
     * @return true if the peer must authenticate.
     */
    @Override
    public synchronized boolean getNeedClientAuth() {
        return needClientAuth;
    }

    /**
     * Returns the current session object for the engine.
     *
     * @return the current SSL session. If there is none, {@link SSLSessionImpl#NULL_SESSION} will be returned.
     */
    public synchronized SSLSessionImpl currentSession() {
        SSLSessionImpl session = null;
        if (handshaker != null) {
            // Waits for running tasks so the session reflects their work. The result is never
            // null.
            delegatedTasks.awaitCompletion();
            session = handshaker.getSessionToResume();
        }

        if (session == null) {
            session = SSLSessionImpl.NULL_SESSION;
        }

        return session;
    }

    /**
     * Returns the current handshake session for the engine.
     *
     * @return the current handshake session.
     */
    public synchronized SSLSessionImpl handshakeSession() {
        // Unlike currentSession, this doesn't wait for tasks and may return null.
        return (handshaker != null ? handshaker.getSessionToResume() : null);
    }

    /**
     * Returns whether this engine is in the client role.
     *
     * @return true if this engine is in the client role, else false if in the server role.
     * @see SSLEngine#getUseClientMode()
     */
    @Override
    public synchronized boolean getUseClientMode() {
        return useClientMode;
    }

    /**
     * Returns whether the peer is being asked to authenticate.
     *
     * @return true if the server may request client authentication.
     */
    @Override
    public synchronized boolean getWantClientAuth() {
        return wantClientAuth;
    }

    /**
     * Defines whether new sessions may be created by this engine.
     *
     * @param flag true if new sessions are allowed, else false.
     */
    @Override
    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    /**
     * Returns the cipher suites which are applicable for this engine.
     *
     * @return An array of the names of the applicable cipher suites.
     */
    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return ByteUtil.toStringArray(getEnabledSuiteList());
    }

    private synchronized List<CipherSuite> getEnabledSuiteList() {
        // Works on a copy. The configured list is only replaced when initHandshake stores this
        // result.
        List<CipherSuite> suites = new ArrayList<>(enabledCipherSuites);

        if (modeSet && !useClientMode) {
            suites.retainAll(context.getServerSuites());
        }

        // Drops suites that none of the enabled protocols can use.
        suites.retainAll(CipherSuite.suitesForVersions(enabledProtocols));

        return suites;
    }

    /**
     * Sets the cipher suites that are to be used by this engine.
     *
     * @param suites An array of the names of the suites that are to be used.
     */
    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        // A null array is rejected. The named suites are checked against Suite B mode and then
        // narrowed to the context's list.
        if (suites == null) {
            throw new IllegalArgumentException("Cipher suite names cannot be null");
        }

        enabledCipherSuites = CipherSuite.fromNames(suites);
        CipherSuite.validateSuiteB(suiteBMode, enabledCipherSuites);
        enabledCipherSuites.retainAll(context.getSupportedSuites());
    }

    /**
     * Sets the list of cipher suites to be used by this session.
     *
     * @param suites the list of cipher suites
     */
    public synchronized void setCipherSuites(List<CipherSuite> suites) {
        // Copied, so later changes to the caller's list have no effect.
        enabledCipherSuites = new ArrayList<>(suites);
    }

    /**
     * Returns the list of cipher suite names that are supported by the engine.
     *
     * @return the list of cipher suite names.
     */
    @Override
    public synchronized String[] getSupportedCipherSuites() {
        return ByteUtil.toStringArray(CipherSuite.suitesForMode(fipsMode, suiteBMode));
    }

    /**
     * Returns the protocol versions supported by this engine.
     *
     * @return An array with the protocol versions.
     */
    @Override
    public synchronized String[] getEnabledProtocols() {
        return ByteUtil.toStringArray(enabledProtocols);
    }

    /**
     * Sets the protocols enabled.
     *
     * @param protocols An array with the protocols.
     */
    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        setProtocols(ProtocolVersion.parseEnabled(protocols, fipsMode, suiteBMode));
    }

    /**
     * Sets the protocol versions that are to be used by this engine.
     *
     * @param protocols A list of the protocol versions to be used.
     */
    public synchronized void setProtocols(List<ProtocolVersion> protocols) {
        // The caller's list is copied and then kept in ProtocolVersion's natural order.
        enabledProtocols = new ArrayList<>(protocols);
        Collections.sort(enabledProtocols);
    }

    /**
     * Returns the supported protocols.
     *
     * @return the supported protocols for this engine.
     */
    @Override
    public synchronized String[] getSupportedProtocols() {
        return ByteUtil.toStringArray(ProtocolVersion.getSupportedVersions(fipsMode, suiteBMode));
    }

    /**
     * Defines the preference for client authentication.
     *
     * @param flag true if client authentication is wanted, else false.
     */
    @Override
    public synchronized void setWantClientAuth(boolean flag) {
        // Want and need are exclusive, and the last setter called wins. Setting want to false also
        // clears need.
        wantClientAuth = flag;
        needClientAuth = false;
    }

    /**
     * Defines whether client authentication is required.
     *
     * @param flag true if a client must be authenticated.
     */
    @Override
    public synchronized void setNeedClientAuth(boolean flag) {
        needClientAuth = flag;
        wantClientAuth = false;
    }

    /**
     * Configures the engine to be in the client or server role.
     *
     * @param useClientMode true if this engine is to be in the client role, else false for the server role.
     */
    @Override
    public synchronized void setUseClientMode(boolean useClientMode) {
        // The role is fixed once wrap, unwrap or beginHandshake has created the handshaker.
        if (handshaker != null) {
            throw new IllegalArgumentException("Cannot change mode after SSL traffic has started");
        }

        this.useClientMode = useClientMode;
        modeSet = true;
    }

    /**
     * Defines whether unsafe renegotiations are allowed for this engine.
     *
     * @param flag true if unsafe renegotiations are allowed, else false.
     */
    synchronized void setAllowUnsafeRenegotiation(boolean flag) {
        allowUnsafeRenegotiation = flag;
    }

    /**
     * Returns whether this engine allows unsafe renegotiations.
     *
     * @return true if unsafe renegotiations are allowed, else false.
     */
    @Override
    public synchronized boolean isAllowUnsafeRenegotiation() {
        return allowUnsafeRenegotiation;
    }

    /**
     * Unwraps data received from the peer. If during the handshake, this will likely be handshake data. {@see
     * SSLEngine#unwrap(ByteBuffer, ByteBuffer)} for more information.
     *
     * @param src    The buffer to copy the data from.
     * @param result The buffer in which to store the unwrapped data.
     * @return The results of the unwrap.
     * @throws SSLException if a failure occurs while unwrapping the data.
     * @see #unwrap(ByteBuffer, ByteBuffer[], int, int)
     * @see SSLEngine#unwrap(ByteBuffer, ByteBuffer)
     */
    @Override
    public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer result) throws SSLException {
        unwrapBuffers[0] = result;
        return unwrap(src, unwrapBuffers, 0, 1);
    }

    /**
     * Unwraps data received from the peer. If during the handshake, this will likely be handshake data. {@see
     * SSLEngine#unwrap(ByteBuffer, ByteBuffer[], int, int)} for more information.
     *
     * @param src    The buffer to copy the data from.
     * @param dsts   The buffer in which to store the unwrapped data.
     * @param offset The buffer in the index of the buffer at which to begin.
     * @param length The number of buffers to use starting at the offset.
     * @return The results of the unwrap.
     * @throws SSLException if a failure occurs while unwrapping the data.
     * @see #unwrap(ByteBuffer, ByteBuffer)
     * @see SSLEngine#unwrap(ByteBuffer, ByteBuffer[], int, int)
     */
    @Override
    public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        ensureHandshaker();

        // Once inbound is done, every call reports CLOSED without touching src.
        if (inboundDone) {
            return new SSLEngineResult(SSLEngineResult.Status.CLOSED, SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
        }

        // Space is checked against the largest possible record (16704 bytes), not the one at hand.
        // Even a small record needs this much room.
        if (ByteBuffers.totalRemaining(dsts, offset, length) < MAX_ENCRYPTED_LENGTH) {
            return new SSLEngineResult(SSLEngineResult.Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
        }

        // The caller's limit is restored in finally, whatever reading the record does to it.
        int savedLimit = src.limit();
        try {
            boolean incomplete = true;

            // With fewer than 5 bytes there is no header to inspect, and the result is
            // BUFFER_UNDERFLOW.
            if (src.remaining() >= RECORD_HEADER_LENGTH) {
                // In server mode, a first byte with the high bit set (0x80 or above) is rejected
                // before any length check.
                if (!useClientMode && (src.get(src.position()) & 0xff) >= 0x80) {
                    throw new AlertException("SSLV2ClientHello is not supported", AlertDescription.HANDSHAKE_FAILURE);
                }

                // The length is the last two header bytes, read without moving position and in
                // src's byte order (big-endian unless changed). For example, header xx 03 03 00 20
                // gives 32, so 37 bytes must be available.
                int recordLength = src.getShort(src.position() + RECORD_HEADER_LENGTH - 2) & 0xffff;

                incomplete = src.remaining() < recordLength + RECORD_HEADER_LENGTH;
                // An oversized length fails even when the record is still incomplete.
                if (recordLength > MAX_ENCRYPTED_LENGTH) {
                    throw new AlertException("Ciphertext is too large in received TLS record", AlertDescription.RECORD_OVERFLOW);
                }
            }

            if (incomplete) {
                return new SSLEngineResult(SSLEngineResult.Status.BUFFER_UNDERFLOW, getHandshakeStatus(), 0, 0);
            }

            RecordReader reader = new RecordReader(src);
            // Taken before processing, so src advances by exactly one record at the end.
            int next = src.position() + reader.getLength();

            if (protocolVersion == null) {
                // Until a version is set, only the major byte is checked: 0x0301 and 0x0303 pass,
                // 0x0200 fails. After that, the full version must match.
                if ((reader.getVersion() & 0xff00) != 0x0300) {
                    throw new AlertException("Received record has incorrect protocol major version", AlertDescription.PROTOCOL_VERSION);
                }
            } else if (reader.getVersion() != protocolVersion.getCode()) {
                throw new AlertException("Received record has incorrect protocol version", AlertDescription.PROTOCOL_VERSION);
            }

            SSLEngineResult.Status status = SSLEngineResult.Status.OK;
            SSLEngineResult.HandshakeStatus handshakeStatus = null;

            // While a task runs, the record is left unread and position isn't advanced. The same
            // record is read again on the next call, so it must not be decrypted here yet.
            if (delegatedTasks.getActiveCount() > 0) {
                return new SSLEngineResult(SSLEngineResult.Status.OK, SSLEngineResult.HandshakeStatus.NEED_TASK, 0, 0);
            }

            plaintextBuffer.clear();
            // For application data this count becomes bytesProduced.
            int produced = reader.process(readState, plaintextBuffer);
            plaintextBuffer.flip();

            TlsRecord tlsRecord = reader.getPayload();
            if (tlsRecord.isApplicationData()) {
                // Application data is refused until setCipherSpecChanged clears this flag. Under
                // TLS 1.2, setReadCipher sets the flag again.
                if (handshakeInProgress) {
                    throw new AlertException(UNRECOGNIZED_MESSAGE, AlertDescription.UNEXPECTED_MESSAGE);
                }

                if (Debug.isPacket()) {
                    Debug.println("***READ Application Data");
                }

                // When the read state reports isDone, updateKeys runs before the data is copied
                // out.
                if (readState.isDone()) {
                    updateKeys(true);
                }

                ByteBuffers.fillBuffers(plaintextBuffer, dsts, offset, length);
            } else if (tlsRecord.isAlert() || tlsRecord.isChangeCipherSpec() || tlsRecord.isHandshake()) {
                if (tlsRecord.isAlert()) {
                    if (processAlerts(plaintextBuffer)) {
                        status = SSLEngineResult.Status.CLOSED;
                    }
                } else {
                    // Cleared before dispatch. If the handshaker calls setCipherSpecChanged(true)
                    // while handling the record, FINISHED is reported.
                    handshakeFinished = false;
                    handshaker.receiveData(tlsRecord.getContentType().getCode(), plaintextBuffer);
                    assert (plaintextBuffer.position() == plaintextBuffer.limit());

                    if (handshakeFinished) {
                        handshakeStatus = SSLEngineResult.HandshakeStatus.FINISHED;
                    }
                }

                // Nothing from these records reaches dsts, so bytesProduced is 0.
                produced = 0;
            } else {
                throw new AlertException(UNRECOGNIZED_MESSAGE, AlertDescription.UNEXPECTED_MESSAGE);
            }

            src.position(next);
            return new SSLEngineResult(status, handshakeStatus != null ? handshakeStatus : getHandshakeStatus(), reader.getTotalLength(), produced);
        } catch (SSLException e) {
            throw e;
        } catch (Exception e) {
            handleFailure(e);
        } finally {
            src.limit(savedLimit);
        }
        return null;
    }

    private boolean processAlerts(ByteBuffer data) throws SSLException {
        ByteBuffer alerts;
        // A byte left over from the previous alert record is prepended, so split alerts are still
        // read in pairs. For example, records of 3 and 1 bytes yield two alerts.
        if (pendingByte != -1) {
            alerts = ByteBuffer.allocate(data.remaining() + 1);
            alerts.put((byte) pendingByte);
            pendingByte = -1;
            alerts.put(data);
            alerts.flip();
        } else {
            alerts = data;
        }

        while (alerts.remaining() >= 2) {
            int level = alerts.get() & 0xff;
            int description = alerts.get() & 0xff;

            if (Debug.isPacket()) {
                Debug.println("***READ Alert " + (level == AlertDescription.LEVEL_FATAL ? FATAL_LEVEL : WARNING_LEVEL) + ", "
                        + AlertDescription.describe(description));
            }

            handshaker.alertReceived(level, description);

            // Warnings 0, 41, 90 (user_canceled, followed by close_notify) and 100 are tolerated;
            // warning 0 closes the inbound side
            if (level == AlertDescription.LEVEL_WARNING && (description == AlertDescription.CLOSE_NOTIFY || description == AlertDescription.NO_CERTIFICATE
                    || description == AlertDescription.USER_CANCELED || description == AlertDescription.NO_RENEGOTIATION)) {
                if (description == AlertDescription.CLOSE_NOTIFY) {
                    // Alerts after a tolerated description-0 warning are discarded. Both
                    // directions close and the result is CLOSED.
                    alerts.position(alerts.limit());
                    inboundDone = true;
                    closeOutbound();
                    clearSensitiveData();
                    return true;
                }
                continue;
            }

            // Any other alert invalidates the session. A fatal one closes everything at once,
            // while an untolerated warning is answered with a level-2 alert. Either way the caller
            // gets an SSLException.
            invalidateSession();
            if (level == AlertDescription.LEVEL_FATAL) {
                inboundDone = true;
                outboundDone = true;
                outboundClosed = true;
                clearSensitiveData();
            } else {
                sendAlert(AlertDescription.LEVEL_FATAL, AlertDescription.CLOSE_NOTIFY);
            }

            throw new SSLException((level == AlertDescription.LEVEL_FATAL ? FATAL_LEVEL : WARNING_LEVEL) + " Alert received: "
                                   + AlertDescription.describe(description));
        }

        if (alerts.hasRemaining()) {
            // Partial alert was left, so set pendingByte to it
            pendingByte = alerts.get() & 0xff;
        }

        return false;
    }

    /**
     * Wraps data received from the application. If during the handshake, this will likely be handshake data. {@see
     * SSLEngine#wrap(ByteBuffer, ByteBuffer)} for more information.
     *
     * @param src    The buffer to copy the data from.
     * @param result The buffer in which to store the wrapped data.
     * @return The results of the wrap.
     * @throws SSLException if a failure occurs while wrapping the data.
     * @see #wrap(ByteBuffer[], int, int, ByteBuffer)
     * @see SSLEngine#wrap(ByteBuffer, ByteBuffer)
     */
    @Override
    public synchronized SSLEngineResult wrap(ByteBuffer src, ByteBuffer result) throws SSLException {
        wrapBuffers[0] = src;
        return wrap(wrapBuffers, 0, 1, result);
    }

    /**
     * Wraps data received from the application. If during the handshake, this will likely be handshake data. {@see
     * SSLEngine#wrap(ByteBuffer[], int, int, ByteBuffer)} for more information.
     *
     * @param src    The buffer to copy the data from.
     * @param offset The buffer in the index of the buffer at which to begin.
     * @param length The number of buffers to use starting at the offset.
     * @param dsts   The buffer in which to store the wrapped data.
     * @return The results of the wrap.
     * @throws SSLException if a failure occurs while wrapping the data.
     * @see #wrap(ByteBuffer, ByteBuffer)
     * @see SSLEngine#wrap(ByteBuffer[], int, int, ByteBuffer)
     */
    @Override
    public synchronized SSLEngineResult wrap(ByteBuffer[] src, int offset, int length, ByteBuffer dsts) throws SSLException {
        ensureHandshaker();

        // Once outbound is done, every call reports CLOSED without consuming src.
        if (outboundDone) {
            return new SSLEngineResult(SSLEngineResult.Status.CLOSED, SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
        }

        // Room for the largest record (16709 bytes) is required. This also guarantees that each
        // queued record fits the put below.
        if (dsts.remaining() < MAX_OUTPUT_RECORD_LENGTH) {
            return new SSLEngineResult(SSLEngineResult.Status.BUFFER_OVERFLOW, getHandshakeStatus(), 0, 0);
        }

        // A failure recorded by a delegated task is cleared and rethrown through handleFailure as
        // a fatal alert.
        if (delegatedTasks.getFailure() != null) {
            Exception failure = delegatedTasks.getFailure();
            delegatedTasks.setFailure(null);
            handleFailure(failure);
        }

        try {
            SSLEngineResult.Status status = SSLEngineResult.Status.OK;
            SSLEngineResult.HandshakeStatus handshakeStatus = null;
            int consumed = 0;
            int produced = 0;

            // Unsealed bytes are sealed only once the queue is empty, keeping records in order.
            if (pendingBuffers.isEmpty() && handshakeBuffer.position() > 0) {
                flushHandshakeBuffer();
            }

            // Queued records take priority. One is returned per call, and src is left alone until
            // the queue is empty.
            if (!pendingBuffers.isEmpty()) {
                ByteBuffer queued = pendingBuffers.removeFirst();
                produced = queued.remaining();

                dsts.put(queued);

                // CLOSED is reported with the call that hands out the last record after outbound
                // was closed.
                if (outboundClosed && pendingBuffers.isEmpty()) {
                    outboundDone = true;
                    status = SSLEngineResult.Status.CLOSED;
                    handshakeStatus = SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
                }

                if (queued == finalBuffer) {
                    finalBuffer = null;
                    handshakeStatus = SSLEngineResult.HandshakeStatus.FINISHED;
                }
            } else if (appDataAllowed) {
                long totalRemaining = ByteBuffers.totalRemaining(src, offset, length);
                if (totalRemaining > 0L) {
                    int startPosition = dsts.position();
                    if (Debug.isPacket()) {
                        Debug.println("***WRITE Application Data");
                    }

                    RecordWriter writer = new RecordWriter(ContentType.APPLICATION_DATA, dsts);
                    writer.writeBuffers(src, offset, length, writeState);

                    // When the write state reports isDone, updateKeys runs after the record is
                    // written.
                    if (writeState.isDone()) {
                        updateKeys(false);
                    }

                    // bytesConsumed is what the writer took from src. The long totals are narrowed
                    // to int.
                    consumed = (int) (totalRemaining - ByteBuffers.totalRemaining(src, offset, length));
                    produced = dsts.position() - startPosition;
                }
            }

            if (handshakeStatus == null) {
                handshakeStatus = getHandshakeStatus();
            }

            return new SSLEngineResult(status, handshakeStatus, consumed, produced);
        } catch (Exception e) {
            handleFailure(e);
        }

        return null;
    }

    private HandshakeHandler createHandshaker() {
        // The mode must be set first, since there is no default role.
        if (!modeSet) {
            throw new IllegalStateException("Client/Server mode not yet set.");
        }

        HandshakeHandler hh;
         if(pendingHandshaker != null) {
            // Test hook: hands the engine's mode to the supplied test handshaker
            try {
                Class.forName("com.rsa.jsse.engine.SSLEngineImplTest$TestHandshaker").getField("clientMode")
                        .setBoolean(pendingHandshaker, useClientMode);
            } catch (Exception e) {
                throw new EngineRuntimeException(e);
            }
            hh = pendingHandshaker;
        } else {
             if (useClientMode) {
                 hh = new ServerHelloHandshaker(this, context, peerHost, peerPort, sessionId, serverNames);
             } else {
                 hh = new ClientHelloHandshaker(this, context, peerHost, peerPort, sessionId, sniMatchers);
             }
        }

        return hh;
    }

    private void initHandshake() {
        // Client-auth flags are only passed on in the server role.
        if (!useClientMode) {
            handshaker.setClientAuth(wantClientAuth, needClientAuth);
        }

        // Replaces the configured suites with the filtered list, so getEnabledCipherSuites
        // reflects it afterwards.
        enabledCipherSuites = getEnabledSuiteList();
        logCipherSuites();

        handshaker.configure(enabledProtocols, enabledCipherSuites, enableSessionCreation);
    }

    private void logCipherSuites() {
        if (Debug.isCiphers() || Debug.isVerbose()) {
            Debug.println("Server Handshake Cipher Suites:");
            Debug.println(enabledCipherSuites.toArray());
            Debug.println("");
        }
    }

    /**
     * Seals everything buffered into records of lastContentType. A single write may take less than
     * the whole buffer, hence the loop. Afterwards the buffer is empty, with position 0 and limit
     * 16384.
     */
    private void flushHandshakeBuffer() {
        if (handshakeBuffer.position() > 0) {
            handshakeBuffer.flip();
            while (handshakeBuffer.hasRemaining()) {
                RecordWriter writer = new RecordWriter(ContentType.fromCode(lastContentType), newRecordBuffer());
                writer.write(handshakeBuffer, writeState);
                pendingBuffers.addLast(writer.getPayload().getBuffer().flip());
            }

            handshakeBuffer.limit(DEFAULT_FRAGMENT_LENGTH);
            handshakeBuffer.rewind();
        }
    }

    private ByteBuffer newRecordBuffer() {
        // Each record gets its own buffer of the maximum output size (16709 bytes), because it
        // stays queued until wrap hands it out.
        return ByteBuffer.allocate(MAX_OUTPUT_RECORD_LENGTH);
    }

    private void queueRecord(int contentType, ByteBuffer data) {
        // A change of content type, or data that won't fit, seals what is buffered first. So a
        // record never mixes content types.
        if (contentType != lastContentType || data.remaining() > handshakeBuffer.remaining()) {
            flushHandshakeBuffer();
        }

        lastContentType = contentType;
        handshakeBuffer.put(data);
    }

    /**
     * Always throws. The session is invalidated and a fatal alert queued before the SSLException.
     * Exceptions other than AlertException map to code 80.
     */
    private void handleFailure(Exception e) throws SSLException {
        if (Debug.isVerbose()) {
            Debug.println("Exception: " + e.getMessage());
        }

        invalidateSession();

        int cause;
        if (e instanceof AlertException) {
            cause = ((AlertException) e).getAlertCode();
        } else {
            cause = AlertDescription.INTERNAL_ERROR;
        }

        sendAlert(AlertDescription.LEVEL_FATAL, cause);
        throw new SSLException(e.getMessage(), e);
    }

    private void invalidateSession() {
        // Requires a handshaker. Callers reach this only after ensureHandshaker has run.
        SSLSession session = handshaker.getSessionToResume();
        if (session != null) {
            session.invalidate();
        }
    }

    public void clearSensitiveData() {
        if (Debug.isVerbose()) {
            Debug.println("Clearing sensitive SSLEngine data");
        }

        // Old states are wiped, then replaced with the same null states the engine starts with.
        SensitiveDataCleaner.clear(readState);

        readState = new NullDecrypter();

        SensitiveDataCleaner.clear(writeState);
        writeState = new NullEncrypter();

        SensitiveDataCleaner.clear(handshaker);

        SensitiveDataCleaner.clear(sessionId);
        sessionId = null;
    }

    /**
     * Sets up the read cipher using the cipher suite, keys, IVs, and other data supplied.
     *
     * @param suite     The cipher suite to use.
     * @param key       The encryption key to use.
     * @param IV        The IV to use.
     * @param macSecret The message authentication secret key.
     * @param truncatedHmac true if the truncated_hmac extension was negotiated.
     */
    @Override
    public synchronized void setReadCipher(CipherSuite suite, SecretKey key, byte[] IV, SecretKey macSecret, boolean truncatedHmac) {
        try {
            // Under TLS 1.2, a new read cipher puts the engine back into handshake mode.
            // Application data is refused until the next setCipherSpecChanged.
            if ((protocolVersion != null) && protocolVersion.equals(ProtocolVersion.TLS_1_2)) {
                handshakeInProgress = true;
            }
            // The old state is wiped before the new cipher is built.
            SensitiveDataCleaner.clear(readState);

            JsafeJCE jsafeJCE = context.getConfig().jceProvider;
            String algorithm = suite.getCipherName();
            Cipher cipher = Cipher.getInstance(algorithm, jsafeJCE);

            if (Debug.isVerbose()) {
                Debug.println("***Created and initialized decryption cipher");
                Debug.println("CipherAlg: " + algorithm);
            }

            // AEAD suites are checked first. Otherwise a cipher with a block size is treated as a
            // block cipher, and one without as a stream cipher.
            if (suite.isAead()) {
                readState = new AeadRecordDecrypter(protocolVersion, cipher, key, IV);
            } else if (cipher.getBlockSize() > 0) {
                readState = new BlockCipherDecrypter(protocolVersion, suite, cipher, key, IV, macSecret, truncatedHmac, jsafeJCE);
            } else {
                readState = new StreamDecrypter(protocolVersion, suite, cipher, key, macSecret, truncatedHmac, jsafeJCE);
            }
        } catch (GeneralSecurityException e) {
            // Checked crypto errors leave as unchecked EngineRuntimeException.
            throw new EngineRuntimeException(e);
        }

        readState.setMaxFragment(readFragmentSize);
    }

    /**
     * Sets up the write cipher using the cipher suite, keys, IVs, and other data supplied.
     *
     * @param suite     The cipher suite to use.
     * @param key       The encryption key to use.
     * @param IV        The IV to use.
     * @param macSecret The message authentication secret key.
     * @param truncatedHmac true if the truncated_hmac extension was negotiated.
     */
    @Override
    public synchronized void setWriteCipher(CipherSuite suite, SecretKey key, byte[] IV, SecretKey macSecret, boolean truncatedHmac) {
        // Bytes already buffered are sealed under the old write state before it is replaced.
        flushHandshakeBuffer();

        try {
            SensitiveDataCleaner.clear(writeState);

            JsafeJCE jSafe = context.getConfig().jceProvider;
	    String algorithm = suite.getCipherName();
                Cipher cipher = Cipher.getInstance(algorithm, jSafe);

            if (Debug.isVerbose()) {
                Debug.println("***Created and initialized encryption cipher");
                Debug.println("CipherAlg: " + suite.getCipherName());
            }

            if (suite.isAead()) {
                writeState = new AeadRecordEncrypter(protocolVersion, cipher, key, IV);
            } else if (cipher.getBlockSize() > 0) {
                writeState = new BlockCipherEncrypter(protocolVersion, suite, cipher, key, IV, macSecret, truncatedHmac, jSafe,
                                                      context.getSecureRandom());
            } else {
                writeState = new StreamEncrypter(protocolVersion, suite, cipher, key, macSecret, truncatedHmac, jSafe);
            }
        } catch (GeneralSecurityException e) {
            throw new EngineRuntimeException(e);
        }

        writeState.setMaxFragment(writeFragmentSize);
    }

    /**
     * Sets the read cipher to be used for the session.
     *
     * @param processor The read cipher processor.
     */
    @Override
    public synchronized void setReadState(RecordDecrypter processor) {
        SensitiveDataCleaner.clear(readState);
        readState = processor;
        readState.setMaxFragment(readFragmentSize);
    }

    /**
     * Sets the write cipher to be used for the session.
     *
     * @param processor The write cipher processor.
     */
    @Override
    public synchronized void setWriteState(RecordEncrypter processor) {
        // Same ordering as setWriteCipher: buffered bytes are sealed under the old state first.
        flushHandshakeBuffer();
        SensitiveDataCleaner.clear(writeState);
        writeState = processor;
        writeState.setMaxFragment(writeFragmentSize);
    }

    /**
     * Sets the protocol version for the session.
     *
     * @param version The version to set.
     * @throws AlertException if a version is already set and differs from the proposed new version.
     */
    @Override
    public synchronized void setVersion(ProtocolVersion version) {
        // Buffered bytes are sealed before any version change. Once set, the version can't change.
        // Setting the same instance again is allowed, as the comparison is by identity.
        flushHandshakeBuffer();
        if ((protocolVersion != null) && (version != protocolVersion)) {
            throw new AlertException("Peer attempted to renegotiate protocol version. (current=" + protocolVersion + ", proposed=" + version
                                     + ")", AlertDescription.HANDSHAKE_FAILURE);
        }
        protocolVersion = version;
    }

    /**
     * Sets the write fragment size to be used by the write cipher, which is used when writing data to the peer system. By default
     * this value is 16384.
     *
     * @param size The maximum size of each fragment.
     * @see #setReadFragmentSize(int)
     */
    @Override
    public synchronized void setWriteFragmentSize(int size) {
        // The accepted range is 1 to 16384. 16385 is taken as 16384, and anything else throws.
        if ((size < 1) || (size > MAX_FRAGMENT_LENGTH)) {
            if (size == MAX_FRAGMENT_LENGTH + 1) {
                size = MAX_FRAGMENT_LENGTH;
            } else {
                throw new IllegalArgumentException();
            }
        }

        // Buffered bytes beyond the new size are sealed first.
        if (handshakeBuffer.position() > size) {
            flushHandshakeBuffer();
        }

        writeFragmentSize = size;
        writeState.setMaxFragment(writeFragmentSize);
    }

    /**
     * Sets the read fragment size to be used by the read cipher, which is used when reading data from the peer system. By default
     * this value is 16385.
     *
     * @param size The maximum size of each fragment.
     * @see #setWriteFragmentSize(int)
     */
    @Override
    public synchronized void setReadFragmentSize(int size) {
        // The accepted range is 64 to 16385.
        if ((size < 64) || (size > MAX_FRAGMENT_LENGTH + 1)) {
            throw new IllegalArgumentException();
        }

        readFragmentSize = size;
        readState.setMaxFragment(readFragmentSize);
    }

    /**
     * Queues a handshake or change cipher spec record for writing. This will include the handshake data (if any). Specifically, if
     * handshake data is passed a handshake record will be queued. If we are changing the cipher spec a change cipher spec record
     * will be queued.
     *
     * @param contentType The content type of the record.
     * @param data        The optional data to include in the record.
     * @see ContentType#HANDSHAKE
     * @see ContentType#CHANGE_CIPHER_SPEC
     */
    @Override
    public synchronized void queueHandshakeRecord(int contentType, ByteBuffer data) {
        // After outbound closes, handshake records are dropped without error.
        if (outboundClosed) {
            return;
        }

        // Only handshake and change-cipher-spec types are accepted. Anything else raises an alert
        // with code 80.
        if ((contentType != ContentType.HANDSHAKE.getCode()) && (contentType != ContentType.CHANGE_CIPHER_SPEC.getCode())) {
            throw new AlertException("Handshaker attempted to send message with unexpected content type: " + contentType,
                                     AlertDescription.INTERNAL_ERROR);
        }

        queueRecord(contentType, data);
    }

    /**
     * Tells the engine that a change of cipher spec has happened, so that application data is no longer rejected.
     *
     * @param handshakeFinished If true, application data may be written and the current handshake is flagged as finished.
     */
    @Override
    public void setCipherSpecChanged(boolean handshakeFinished) {
        // Lets unwrap accept application data again. With the flag set, application data may be
        // written and unwrap reports FINISHED for the current record.
        handshakeInProgress = false;
        if (handshakeFinished) {
            appDataAllowed = true;
            this.handshakeFinished = true;
        }
    }

    /**
     * Flushes the queued handshake data into records. If requested, the last queued record is marked as the one that completes
     * the handshake and application data may be written.
     *
     * @param handshakeFinished true if the last queued record completes the handshake, else false.
     */
    @Override
    public synchronized void flushHandshakeRecords(boolean handshakeFinished) {
        // Buffered bytes are sealed first so that getLast sees the final record. With nothing
        // queued, getLast throws NoSuchElementException.
        flushHandshakeBuffer();
        if (handshakeFinished) {
            appDataAllowed = true;
            finalBuffer = pendingBuffers.getLast();
        }
    }

    /**
     * Sends an SSL alert to the peer system.
     *
     * @param level       The level of the alert.
     * @param description A description of the alert.
     */
    @Override
    public synchronized void sendAlert(int level, int description) {
        // Real alert descriptions are replaced unless enabled
        if ((description != AlertDescription.CLOSE_NOTIFY) && !SecurityProperties.isRealAlertsEnabled()) {
            description = AlertDescription.ACCESS_DENIED;
        }

        // Once outbound is closed no alert is queued, but a fatal level still clears sensitive
        // data.
        if (!outboundClosed) {
            if (Debug.isPacket()) {
                Debug.println("***SEND Alert " + (level == AlertDescription.LEVEL_FATAL ? FATAL_LEVEL : WARNING_LEVEL) + ", "
                              + AlertDescription.describe(description));
            }

            // Two bytes: the level, then the description.
            ByteBuffer data = ByteBuffer.allocate(2);
            data.put((byte) level);
            data.put((byte) description);
            data.rewind();
            queueRecord(ContentType.ALERT.getCode(), data);

            // A fatal alert or description 0 is sealed at once and closes outbound, so nothing
            // else can be queued after it.
            if ((level == AlertDescription.LEVEL_FATAL) || (description == AlertDescription.CLOSE_NOTIFY)) {
                flushHandshakeBuffer();
                outboundClosed = true;
            }
        }

        if (level == AlertDescription.LEVEL_FATAL) {
            clearSensitiveData();
        }
    }

    /**
     * Adds a delegated task to the queue.
     *
     * @param task The task to add.
     */
    @Override
    public synchronized void addDelegatedTask(Runnable task) {
        // Null tasks are ignored.
        if (task != null) {
            delegatedTasks.getQueue().addLast(task);
        }
    }

    /**
     * Sets the endpoint identification algorithm used by the engine.
     *
     * @param algorithm The algorithm to use.
     */
    synchronized void setEndpointIdAlgorithm(String algorithm) {
        endpointIdAlgorithm = algorithm;
    }

    @Override
    public SSLParameters getSSLParameters() {
        // Endpoint identification and SNI values are layered onto the base parameters through
        // SniParameters.
        SSLParameters params = super.getSSLParameters();

	params.setEndpointIdentificationAlgorithm(endpointIdAlgorithm);
        SniParameters sniParams = new SniParameters(params);
        sniParams.setServerNames(serverNames);
        sniParams.setSNIMatchers(sniMatchers);

        return params;
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        // The base parameters are applied first, then server names and matchers are taken from the
        // same object.
        super.setSSLParameters(params);
        setEndpointIdAlgorithm(params.getEndpointIdentificationAlgorithm());
        SniParameters sniParams = new SniParameters(params);
        serverNames = sniParams.getServerNames();
        sniMatchers = sniParams.getSNIMatchers();
    }

    @Override
    public synchronized void updateKeys(boolean read) {
        // Only valid once a handshaker exists.
        if (handshaker == null) {
            throw new IllegalStateException("Can't update keys before performing a handshake.");
        }

        // Skipped while the chosen state reports isBlocked. Otherwise the handshaker is told via
        // sendKeyUpdate and the state is reset.
        ConnectionState state = read ? readState : writeState;
        if (!state.isBlocked()) {
            handshaker.sendKeyUpdate(read);
            state.reset();
        }
    }
}
