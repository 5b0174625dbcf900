/*
 * Drives the receiving side of a handshake for either peer role. receiveData sends change cipher
 * spec records to a version-specific task and splits handshake records into whole messages,
 * carrying a partial message over to the next record in pendingData. processMessage checks each
 * message type against the expected type kept in the HandshakeContext from getState, parses the
 * message, adds it to the transcript, and then either runs a task through TaskEngine or calls one
 * of the abstract handle methods that a subclass implements. TLS 1.2 messages needed at change
 * cipher spec are kept in fields until resetHandshake clears them.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

public abstract class HandshakeProtocol implements HandshakeHandler {
    /**
     * The maximum length of a TLS handshake message in bytes.
     */
    private static final int MAX_HANDSHAKE_SIZE = 100 * 1024;

    /**
     * The 24-bit length mask.
     */
    private static final int HANDSHAKE_LENGTH_MASK = 0xFFFFFF;

    /**
     * The length of the handshake message header.
     */
    private static final int HANDSHAKE_HEADER_SIZE = 4;
    /**
     * The minimum interim buffer size.
     */
    private static final int MIN_BUFFER_SIZE = 64 * 1024;

    /**
     * The current RecordLayer for this handshake.
     */
    protected RecordLayer context;

    /**
     * The engine instance.
     */
    protected SSLContextImpl engine;

    /**
     * The remote host for this handshake.
     */
    protected String host;

    /**
     * The remote port for this handshake.
     */
    protected int port;

    /**
     * The session Id for this handshake.
     */
    protected byte[] sessionId;

    /**
     * Holds the bytes of an incomplete handshake message between records, in read mode: position
     * is the first unread byte and limit is the end of the data. It is null until a record leaves
     * a partial message, and it is set back to null after a finishing message once fully consumed.
     */
    private ByteBuffer pendingData;

    /**
     * Filled while reading a TLS 1.2 ClientKeyExchange and CertificateVerify, then passed to
     * ProcessChangeCipherSpecTask when change cipher spec arrives; resetHandshake sets both back
     * to null.
     */
    protected ClientKeyExchange keyExchange;
    protected CertificateVerifyMessage certificateVerify;
    /**
     * Set from the ServerHelloDone message and cleared by resetHandshake.
     */
    protected ServerHelloDone serverHelloDone;

    /**
     * Create the handshake class. This object does nothing until it is provided
     * handshake information to process.
     * @param context The current RecordLayer for this handshake.
     * @param engine Engine instance
     * @param host Remote host for this handshake
     * @param port Remote port for this handshake
     * @param sessionId Session Id for this handshake
     */
    HandshakeProtocol(RecordLayer context, SSLContextImpl engine, String host, int port, byte []sessionId) {
        this.context = context;
        this.engine = engine;
        this.host = host;
        this.port = port;
        this.sessionId = sessionId;
    }

    @Override
    public boolean isHandshaking() {
        return getState().isHandshaking();
    }

    @Override
    public SSLSessionImpl getSessionToResume() {
        return getState().getSessionToResume();
    }

    public SSLContextImpl getEngine() {
        return engine;
    }

    public SSLSessionImpl getPeerParameters() {
        return getState().getSession();
    }

    @Override
    public void alertReceived(int level, int description) {
        // Only these two warnings are rejected, each as UNEXPECTED_MESSAGE; every other level and
        // description returns here without action.
        if (level == AlertDescription.LEVEL_WARNING && description == AlertDescription.NO_CERTIFICATE) {
            throw new AlertException("Unexpected warning alert NO_CERTIFICATE", AlertDescription.UNEXPECTED_MESSAGE);
        } else if (level == AlertDescription.LEVEL_WARNING && description == AlertDescription.NO_RENEGOTIATION) {
            throw new AlertException("Unexpected warning alert NO_RENEGOTIATION", AlertDescription.UNEXPECTED_MESSAGE);
        }
    }

    /**
     * Reset the handshake to be run again.
     * <p>
     * This clears all the information about the last round of
     * handshake-specific information.
     */
    void resetHandshake() {
        // flush runs first, so the handshake listener's onFinish sees the old round before the
        // message fields and state parameters are cleared.
        flush();
        keyExchange = null;
        certificateVerify = null;
        serverHelloDone = null;
        getState().resetHandshakeParameters();
    }

    /**
     * Called with data from the network.
     * @param contentType The type of this data. This is protocol specific.
     * @param input The data from the network.
     */
    @Override
    public void receiveData(int contentType, ByteBuffer input) {
        boolean finished = false;
        // Change cipher spec is never buffered or split; it goes straight to a task and returns.
        if (contentType == ContentType.CHANGE_CIPHER_SPEC.getCode()) {
            if (getState().getNegotiatedVersion() == ProtocolVersion.TLS_1_2) {
                // In TLS 1.2, a partial handshake message still waiting in pendingData means the
                // change cipher spec arrived in the middle of a message, and that is rejected.
                if (pendingData != null && pendingData.hasRemaining()) {
                    HandshakeUtil.throwUnexpectedMessage(contentType);
                }
                TaskEngine.runTask(new ProcessChangeCipherSpecTask(input, isPeerClient(), keyExchange, certificateVerify), getState(), context, engine);
            } else {
                // For other versions, the task receives isHandshaking so it can judge the record
                // by the current phase.
                TaskEngine.runTask(new Tls13ProcessChangeCipherSpecMessageTask(input, isHandshaking()), getState(), context, engine);
            }
            return;
        }
        if (contentType != ContentType.HANDSHAKE.getCode()) {
            HandshakeUtil.throwUnexpectedMessage(contentType);
        }
        ByteBuffer handshakeBuffer;
        // When leftover bytes exist, the new input is appended and parsing starts from
        // pendingData, so a message split across records is rejoined; bufferPending drains input,
        // so the check after the loop does not copy it a second time.
        if (pendingData != null && pendingData.hasRemaining()) {
            bufferPending(input);
            handshakeBuffer = pendingData;
        } else {
            handshakeBuffer = input;
        }
        int handshakeSize;
        while (handshakeBuffer.remaining() >= HANDSHAKE_HEADER_SIZE) {
            // The absolute getInt reads the 4-byte header big-endian without moving the position,
            // and the mask drops the type byte to keep the 24-bit length. Example: header 14 00 00
            // 0C gives 12 + 4 = 16 bytes.
            handshakeSize = (handshakeBuffer.getInt(handshakeBuffer.position()) & HANDSHAKE_LENGTH_MASK)
                    + HANDSHAKE_HEADER_SIZE;
            // The size is checked before waiting for more data, so an oversized length fails at
            // once rather than being buffered towards; the limit of 102400 bytes includes the
            // header.
            if (handshakeSize > MAX_HANDSHAKE_SIZE) {
                throw new AlertException("Received handshake message is larger than the maximum size", AlertDescription.ILLEGAL_PARAMETER);
            }
            // An incomplete message stops the loop, and its bytes stay unread in handshakeBuffer
            // for the code after the loop.
            if (handshakeBuffer.remaining() < handshakeSize) {
                break;
            }
            // The duplicate shares content but has its own position and limit. It is limited to
            // exactly one message, and the main buffer is advanced past that message first, so
            // processMessage can move the duplicate's position without disturbing the loop.
            ByteBuffer transcriptBuffer = handshakeBuffer.duplicate();
            int nextPosition = handshakeBuffer.position() + handshakeSize;
            handshakeBuffer.position(nextPosition);
            transcriptBuffer.limit(nextPosition);
            // processMessage comes first in the OR, so it runs for every message, and finished
            // stays true once any message in the record was a finishing one.
            finished = processMessage(transcriptBuffer) || finished;
        }
        // When parsing straight from input, a partial trailing message is copied into pendingData
        // for the next record to complete.
        if (input.hasRemaining()) {
            bufferPending(input);
        } else if (finished && pendingData != null && !pendingData.hasRemaining()) {
            pendingData = null;
        }
    }

    /**
     * Appends all remaining bytes of input after the unread bytes of pendingData, and leaves
     * pendingData in read mode over both.
     */
    private void bufferPending(ByteBuffer input) {
        ByteBuffer newBuf;
        int start;
        if (pendingData == null) {
            // The first buffer is at least 64 KiB, or larger when a single leftover needs more.
            pendingData = ByteBuffer.allocate(Math.max(MIN_BUFFER_SIZE, input.remaining()));
            start = 0;
        } else if (input.remaining() > (pendingData.capacity() - pendingData.remaining())) {
            int newSize = pendingData.capacity();
            do {
                newSize *= 2;
            } while (input.remaining() > (newSize - pendingData.remaining()));
            newBuf = ByteBuffer.allocate(newSize);
            newBuf.put(pendingData);
            pendingData = newBuf;
            start = 0;
        } else if (input.remaining() > (pendingData.capacity() - pendingData.limit())) {
            // There is room only once the unread bytes move to the front. compact does that and
            // leaves the position just after them, ready to append, with unread data now starting
            // at 0.
            pendingData.compact();
            start = 0;
        } else {
            // The tail after limit is big enough, so the buffer is reopened for writing there, and
            // the start of the unread data is remembered.
            start = pendingData.position();
            pendingData.position(pendingData.limit());
            pendingData.limit(pendingData.capacity());
        }
        pendingData.put(input);
        // Limit now marks the end of the appended data, and position goes back to the first unread
        // byte.
        pendingData.limit(pendingData.position());
        pendingData.position(start);
    }

    /**
     * Process a handshake message.
     * @param handshakeBuffer Buffer containing handshake message.
     * @return True if a Finished, NewSessionTicket or KeyUpdate message was processed, false otherwise.
     */
    public boolean processMessage(ByteBuffer handshakeBuffer) {
        // logRecord restores the position, so logging does not change what is parsed.
        if (Debug.isPacket()) {
            logRecord(handshakeBuffer);
        }
        boolean finished = false;
        // The message start is kept so that transcript updates and the ServerHello copy cover the
        // whole message, header included.
        int position = handshakeBuffer.position();
        byte messageType = handshakeBuffer.get(handshakeBuffer.position());
        // Once the handshake is over, NewSessionTicket and KeyUpdate bypass the expected-type
        // check and return true; any other type still goes through the check below.
        if (!isHandshaking()) {
            if (messageType == HandshakeType.NEW_SESSION_TICKET.getCode()) {
                NewSessionTicket message = new NewSessionTicket();
                message.read(handshakeBuffer);
                handleNewSessionTicket(message);
                return true;
            } else if (messageType == HandshakeType.KEY_UPDATE.getCode()) {
                KeyUpdateMessage message = new KeyUpdateMessage();
                message.read(handshakeBuffer);
                TaskEngine.runTask(new Tls13RecvKeyUpdateTask(message), getState(), context, engine);
                return true;
            }
        }
        // Three mismatches are tolerated: a server expecting Certificate that receives
        // ClientKeyExchange, and a client receiving CertificateRequest or CertificateStatus at the
        // points where those may appear.
        if (messageType != getState().getExpectedMessageType()) {
            boolean throwUnexpectedMessage = true;
            if (isPeerClient() && getState().getExpectedMessageType() == HandshakeType.CERTIFICATE.getCode() &&
                    messageType == HandshakeType.CLIENT_KEY_EXCHANGE.getCode()) {
                throwUnexpectedMessage = false;
                // A missing client certificate is fatal with NO_CERTIFICATE only when client
                // authentication is required; when it is merely wanted, the handshake continues
                // with at most a verbose note.
                if (getState().isNeedClientAuth()) {
                    throw new AlertException("No certificates received", AlertDescription.NO_CERTIFICATE);
                } else {
                    if (getState().isWantClientAuth() && Debug.isVerbose()) {
                        Debug.println("Did not receive any client certificates");
                    }
                }
            } else if (isPeerServer() && messageType == HandshakeType.CERTIFICATE_REQUEST.getCode()) {
                throwUnexpectedMessage =
                        getState().getExpectedMessageType() != HandshakeType.CERTIFICATE.getCode() &&
                                getState().getExpectedMessageType() != HandshakeType.SERVER_HELLO_DONE.getCode();
            } else if (isPeerServer() && messageType == HandshakeType.CERTIFICATE_STATUS.getCode()) {
                throwUnexpectedMessage = getState().getExpectedMessageType() != HandshakeType.SERVER_KEY_EXCHANGE.getCode() &&
                        getState().getExpectedMessageType() != HandshakeType.SERVER_HELLO_DONE.getCode();
            }
            if (throwUnexpectedMessage) {
                HandshakeUtil.throwUnexpectedMessage(messageType);
            }
        }
        if (messageType == HandshakeType.HELLO_REQUEST.getCode()) {
            HelloRequest message = new HelloRequest();
            message.read(handshakeBuffer);
            handleHelloRequest(message);

        } else if (messageType == HandshakeType.CLIENT_HELLO.getCode()) {
            ClientHello message = new ClientHello();
            message.read(handshakeBuffer);
            // updateTranscript is given the start position, so the transcript holds the message as
            // read, before the handler runs.
            HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);
            handleClientHello(message);

        } else if (messageType == HandshakeType.SERVER_HELLO.getCode()) {
            ServerHello message = new ServerHello();
            message.read(handshakeBuffer);

            // The snapshot is taken before this ServerHello. The message is not added to the
            // transcript here; instead its full bytes, from the header on, are copied into the
            // message for handleServerHello.
            getState().setPreviousTranscript(getState().getTranscript().toByteArray());

            handshakeBuffer.position(position);
            byte[] messageBytes = new byte[handshakeBuffer.remaining()];
            handshakeBuffer.get(messageBytes);
            message.setMessageBytes(messageBytes);
            handleServerHello(message);
            // Rewinding again leaves the position at the message start rather than at the end
            // where the copy left it.
            handshakeBuffer.position(position);

        } else if (messageType == HandshakeType.SERVER_KEY_EXCHANGE.getCode()) {
            // The ServerKeyExchange class follows the suite's key exchange type, and any other
            // type fails with HANDSHAKE_FAILURE. ServerHelloDone then becomes the expected type,
            // which the tolerated CertificateRequest and CertificateStatus cases above accept.
            if (getKeyExchangeAlgorithm() == KeyExchange.KeyExchangeType.DIFFIE_HELLMAN) {
                getState().setServerKeyExchange(new DhServerKeyExchange(getState().getNegotiatedVersion(), HandshakeUtil.getJceProvider(engine)));
            } else if (getKeyExchangeAlgorithm() == KeyExchange.KeyExchangeType.ECDH) {
                getState().setServerKeyExchange(new EcdhServerKeyExchange(HandshakeUtil.getJceProvider(engine)));
            } else {
                throw new AlertException("Unknown/unsupported key exchange algorithm", AlertDescription.HANDSHAKE_FAILURE);
            }
            getState().getServerKeyExchange().read(handshakeBuffer);

            HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);
            getState().setExpectedMessageType(HandshakeType.SERVER_HELLO_DONE.getCode());

        } else if (messageType == HandshakeType.CERTIFICATE_REQUEST.getCode()) {
            if (getState().getNegotiatedVersion() == ProtocolVersion.TLS_1_2) {
                CertificateRequestMessage message = new CertificateRequestMessage();
                message.read(handshakeBuffer);

                HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);
                handleCertificateRequest13(message);
            } else {
                CertificateRequest message = new CertificateRequest();
                message.read(handshakeBuffer);

                HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);
                handleCertificateRequest(message);

                getState().setExpectedMessageType(HandshakeType.CERTIFICATE.getCode());
            }
        } else if (messageType == HandshakeType.SERVER_HELLO_DONE.getCode()) {
            // The message is kept in a field, and READ_CHANGE_CIPHER_MSG becomes the next expected
            // type.
            serverHelloDone = new ServerHelloDone();
            serverHelloDone.read(handshakeBuffer);

            HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);
            handleServerHelloDone();

            getState().setExpectedMessageType(HandshakeType.READ_CHANGE_CIPHER_MSG.getCode());

        } else if (messageType == HandshakeType.CERTIFICATE.getCode()) {
            // Parse and task failures are rethrown when the peer is the server or client
            // authentication is required. Otherwise a bad client certificate is dropped, logged
            // only in verbose mode when authentication is wanted, and the handshake continues.
            try {
                if(getState().getNegotiatedVersion() == ProtocolVersion.TLS_1_2) {
                    CertificateMessage message = new CertificateMessage(HandshakeUtil.getJceProvider(engine));
                    message.read(handshakeBuffer);

                    HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);

                    TaskEngine.runTask(new RecvCertificateTask(message, isPeerServer()), getState(), context, engine);
                } else {
                    Tls13CertificateMessage message = new Tls13CertificateMessage(HandshakeUtil.getJceProvider(engine));
                    message.read(handshakeBuffer);

                    HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);

                    TaskEngine.runTask(new Tls13RecvCertificateTask(message), getState(), context, engine);
                }
            } catch (AlertException e) {
                if (isPeerServer()) {
                    throw e;
                }
                if (getState().isNeedClientAuth()) {
                    throw e;
                }
                if (getState().isWantClientAuth() && Debug.isVerbose()) {
                    Debug.println("Error reading client certificates " + e.getMessage());
                }
            }

        } else if (messageType == HandshakeType.CLIENT_KEY_EXCHANGE.getCode()) {
            // The ClientKeyExchange class follows the suite's key exchange type, and RSA also
            // takes the negotiated version code. The result stays in keyExchange for
            // ProcessChangeCipherSpecTask.
            if (getKeyExchangeAlgorithm() == KeyExchange.KeyExchangeType.RSA) {
                keyExchange = new RsaClientKeyExchange(HandshakeUtil.getJceProvider(engine), getState().getNegotiatedVersionCode());
            } else if (getKeyExchangeAlgorithm() == KeyExchange.KeyExchangeType.DIFFIE_HELLMAN) {
                keyExchange = new DhClientKeyExchange(HandshakeUtil.getJceProvider(engine));
            } else if (getKeyExchangeAlgorithm() == KeyExchange.KeyExchangeType.ECDH) {
                keyExchange = new EcdhClientKeyExchange(HandshakeUtil.getJceProvider(engine));
            } else if (getKeyExchangeAlgorithm() == KeyExchange.KeyExchangeType.PSK) {
                keyExchange = new PskClientKeyExchange();
            } else {
                throw new AlertException("Unknown/unsupported key exchange algorithm", AlertDescription.HANDSHAKE_FAILURE);
            }
            keyExchange.read(handshakeBuffer);

            HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);
            TaskEngine.runTask(new ProcessEcCertificateTask(), getState(), context, engine);

        } else if (messageType == HandshakeType.CERTIFICATE_VERIFY.getCode()) {
            if(getState().getNegotiatedVersion() == ProtocolVersion.TLS_1_2) {
                // TLS 1.2 keeps the message for change cipher spec, snapshots the transcript just
                // before adding the message, and then expects change cipher spec.
                certificateVerify = new CertificateVerifyMessage(getState().getNegotiatedVersion());
                certificateVerify.read(handshakeBuffer);

                getState().setPreviousTranscript(getState().getTranscript().toByteArray());

                HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);

                getState().setExpectedMessageType(HandshakeType.READ_CHANGE_CIPHER_MSG.getCode());
            } else {
                CertificateVerify message = new CertificateVerify(isPeerClient());
                message.read(handshakeBuffer);
                // Here the verify task is started before the snapshot and the transcript update,
                // and this branch leaves the expected type unchanged.
                TaskEngine.runTask(new Tls13RecvCertificateVerifyTask(message), getState(), context, engine);

                getState().setPreviousTranscript(getState().getTranscript().toByteArray());

                HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);
            }
        } else if (messageType == HandshakeType.CERTIFICATE_STATUS.getCode()) {
            CertificateStatusMessage message = new CertificateStatusMessage();
            message.read(handshakeBuffer);

            // The task is started before the snapshot and before this message joins the
            // transcript.
            TaskEngine.runTask(new Tls12ClientRecvCertificateStatusTask(message), getState(), context, engine);

            getState().setPreviousTranscript(getState().getTranscript().toByteArray());

            HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);

        } else if (messageType == HandshakeType.ENCRYPTED_EXTENSIONS.getCode()) {
            EncryptedExtensions message = new EncryptedExtensions();
            message.read(handshakeBuffer);

            HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);
            handleEncryptedExtensions(message);
        } else if (messageType == HandshakeType.FINISHED.getCode()) {
            HandshakeAdapter task;
            if (getState().getNegotiatedVersion() == ProtocolVersion.TLS_1_2) {
                // TLS 1.2 captures the transcript before the Finished is added and hands that copy
                // to the task; which task runs depends on the peer's role.
                byte[] transcriptHash = getState().getTranscript().toByteArray();

                Finished message = new Finished(HandshakeUtil.getJceProvider(engine));
                message.read(handshakeBuffer);

                HandshakeUtil.updateTranscript(getState(), handshakeBuffer, position);

                if (isPeerServer()) {
                    task = new Tls12ClientRecvFinishedTask(message, transcriptHash);
                } else {
                    task = new RecvFinishedTask(message, transcriptHash);
                }
            } else {
                // For other versions, the Finished bytes go to the listener through
                // keepReceivedFinished instead of updateTranscript, and the cast requires that
                // listener to be a Tls13HandshakeState.
                Finished message = new Finished();
                message.read(handshakeBuffer);

                ((Tls13HandshakeState)getState().getHandshakeListener()).keepReceivedFinished(handshakeBuffer, position);

                if (isPeerServer()) {
                    task = new Tls13ClientRecvFinishedTask(message);
                } else {
                    task = new Tls13ServerRecvFinishedTask(message);
                }
            }
            TaskEngine.runTask(task, getState(), context, engine);
            finished = true;
        }
        return finished;
    }

    /**
     * Copies the remaining bytes for the debug output and then puts the position back.
     */
    private void logRecord(ByteBuffer input) {
        int position = input.position();
        byte[] copy = new byte[input.remaining()];
        input.get(copy);
        input.position(position);
        Debug.println("Record received (" + copy.length + ")", copy, true);
    }

    abstract void handleHelloRequest(HelloRequest message);
    abstract void handleClientHello(ClientHello message);
    abstract void handleServerHello(ServerHello message);
    abstract void handleEncryptedExtensions(EncryptedExtensions message);
    abstract void handleCertificateRequest13(CertificateRequestMessage message);
    abstract void handleCertificateRequest(CertificateRequest message);
    abstract void handleServerHelloDone();
    abstract void handleNewSessionTicket(NewSessionTicket message);

    @Override
    public void flush() {
        if (Debug.isVerbose()) {
            Debug.println("Clearing sensitive handshake data");
        }
        if (getState().getHandshakeListener() != null) {
            getState().getHandshakeListener().onFinish();
        }
    }

    public abstract CipherSuite getCipherSuite();

    abstract boolean isPeerClient();

    boolean isPeerServer() {
        return !isPeerClient();
    }

    /**
     * @return The current state of this handshake.
     */
    public abstract HandshakeContext getState();

    /**
     * Read from getCipherSuite on each call; it selects the key exchange message classes in
     * processMessage.
     */
    KeyExchange.KeyExchangeType getKeyExchangeAlgorithm() {
        return getCipherSuite().getKeyExchange().getExchangeType();
    }

    @Override
    public void sendKeyUpdate(boolean requestKeyUpdate) {
        if (Debug.isVerbose()) {
            Debug.println("Updating sending keys");
            if (requestKeyUpdate) {
                Debug.println("Requesting update of receiving keys");
            }
        }
        // true maps to UPDATE_REQUESTED, and Tls13SendKeyUpdateTask does the sending under the
        // current state.
        KeyUpdateMessage.RequestUpdate request = requestKeyUpdate ?
                KeyUpdateMessage.RequestUpdate.UPDATE_REQUESTED :
                KeyUpdateMessage.RequestUpdate.UPDATE_NOT_REQUESTED;
        TaskEngine.runTask(new Tls13SendKeyUpdateTask(request), getState(), context, engine);

    }
}
