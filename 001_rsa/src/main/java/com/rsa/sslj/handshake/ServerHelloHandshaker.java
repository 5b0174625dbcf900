/*
 * Client-side handshaker. It starts a handshake with a TLS 1.3 or TLS 1.2 ClientHello and routes
 * each server message to a task run by TaskEngine against the shared HandshakeContext. The
 * handshake listener on that context selects the version-specific state. configure and
 * handleHelloRequest install it, and handleServerHello may convert a TLS 1.3 state into a TLS 1.2
 * one. handleServerHelloDone runs the client's whole TLS 1.2 flight as one task queue.
 */
package com.rsa.sslj.handshake;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The handshaker of the client role: it sends the ClientHello and handles the server's messages.
 * Its peer is the server, so isPeerClient() is false.
 */
public class ServerHelloHandshaker extends RoleHandshaker {

    public ServerHelloHandshaker(RecordLayer context, SSLContextImpl engine, String host, int port,
            byte[] sessionId, List<SniServerName> serverNames) {
        super(context, engine, host, port, sessionId);
        // The SNI names the ClientHello carries
        state.setServerNames(serverNames);
    }

    @Override
    boolean isPeerClient() {
        return false;
    }

    /**
     * Starts a handshake: the ClientHello is queued, of TLS 1.3 form when TLS 1.3 is enabled,
     * except in the renegotiation of a TLS 1.2 connection.
     */
    @Override
    public void configure(List<ProtocolVersion> versions, List<CipherSuite> suites, boolean enabled) {
        reset(versions, suites, enabled);
        // Installed after the reset, whose onStart would clear it.
        boolean tls13 = versions.contains(ProtocolVersion.TLS_1_3) && state.isInitialHandshake();
        if (tls13) {
            state.setHandshakeListener(new Tls13ClientHandshakeState());
        } else {
            state.setHandshakeListener(new ClientHandshakeState());
        }
        // The handshaking flag is set before the first task runs.
        state.setHandshaking(true);
        TaskEngine.runTask(tls13 ? new Tls13ClientStartHandshakeTask() : new StartHandshakeTask(), state, context, engine);
    }

    /**
     * A renegotiation asked for by the server starts a new TLS 1.2 handshake when the server
     * supports secure renegotiation or unsafe renegotiation is allowed; otherwise it is declined
     * with a no_renegotiation warning.
     */
    @Override
    void handleHelloRequest(HelloRequest message) {
        // Both conditions must fail before the request is declined. A server with secure
        // renegotiation, or a context that allows unsafe renegotiation, is enough to go ahead. The
        // warning leaves the connection open.
        if (!state.isSecureRenegotiationSupported() && !context.isAllowUnsafeRenegotiation()) {
            context.sendAlert(AlertDescription.LEVEL_WARNING, AlertDescription.NO_RENEGOTIATION);
            return;
        }
        // The old messages and connection state are cleared before the new TLS 1.2 state is
        // installed.
        resetConnection();
        state.setHandshakeListener(new ClientHandshakeState());
        state.setHandshaking(true);
        TaskEngine.runTask(new StartHandshakeTask(), state, context, engine);
    }

    @Override
    void handleClientHello(ClientHello message) {
        // A client never receives a ClientHello, so one arriving here is always an unexpected
        // message.
        HandshakeUtil.throwUnexpectedMessage(HandshakeType.CLIENT_HELLO.getCode());
    }

    /**
     * A TLS 1.3 ServerHello (or HelloRetryRequest) goes to the TLS 1.3 tasks. A TLS 1.2 one
     * continues with the TLS 1.2 client state, taken over from the TLS 1.3 state when the
     * ClientHello offered TLS 1.3.
     */
    @Override
    void handleServerHello(ServerHello message) {
        // The version code decides which task family handles the message.
        if (message.getProtocolVersion() == ProtocolVersion.TLS_1_3.getCode()) {
            TaskEngine.runTask(new RecvServerHelloTask(message), state, context, engine);
        } else {
            // Only a TLS 1.3 state is converted. The TLS 1.2 state is built from it, so what the
            // TLS 1.3 ClientHello recorded carries over to the TLS 1.2 tasks.
            if (state.getHandshakeListener() instanceof Tls13ClientHandshakeState) {
                state.setHandshakeListener(
                        new ClientHandshakeState((Tls13ClientHandshakeState) state.getHandshakeListener()));
            }
            TaskEngine.runTask(new Tls12ClientRecvServerHelloTask(message), state, context, engine);
        }
    }

    /**
     * The server's Certificate follows, or its Finished when a PSK was accepted.
     */
    @Override
    void handleEncryptedExtensions(EncryptedExtensions message) {
        TaskEngine.runTask(new RecvEncryptedExtensionsTask(message), state, context, engine);
        // EncryptedExtensions exists only in TLS 1.3, so the listener is a TLS 1.3 state here. The
        // expected message is set after the task has run.
        if (((Tls13HandshakeState) state.getHandshakeListener()).getPskCredential() != null) {
            state.setExpectedMessageType(HandshakeType.FINISHED.getCode());
        } else {
            state.setExpectedMessageType(HandshakeType.CERTIFICATE.getCode());
        }
    }

    @Override
    void handleCertificateRequest13(CertificateRequestMessage message) {
        // This TLS 1.3 handler uses the task defined below, which reads the request's certificate
        // types, authorities and signature schemes.
        TaskEngine.runTask(new RecvCertificateRequestTask12(message), state, context, engine);
    }

    @Override
    void handleCertificateRequest(CertificateRequest message) {
        TaskEngine.runTask(new RecvCertificateRequestTask(message), state, context, engine);
    }

    /**
     * The client's flight: the server's chain and key exchange are checked, then Certificate,
     * ClientKeyExchange, CertificateVerify, ChangeCipherSpec and Finished are sent.
     */
    @Override
    void handleServerHelloDone() {
        // The tasks are queued in flight order: the server's chain and key exchange are checked
        // before anything is sent. ChangeCipherSpec comes right before Finished, because Finished
        // is the first message under the new keys.
        TaskQueue queue = new TaskQueue();
        queue.addIfReady(new VerifyCertificateTask(true));
        queue.addIfReady(new ProcessServerKeyExchangeTask());
        queue.addIfReady(new SendClientCertificatesTask());
        queue.addIfReady(new SendClientKeyExchangeTask());
        queue.addIfReady(new ProcessServerHelloDoneTask());
        queue.addIfReady(new SendClientVerificationTask());
        queue.addIfReady(new SendChangeCipherSpecTask());
        queue.addIfReady(new SendFinishedTask());
        TaskEngine.runTasks(queue, state, context, engine);
    }

    /**
     * Tickets are accepted and not kept: the client resumes with external PSKs only.
     */
    @Override
    void handleNewSessionTicket(NewSessionTicket message) {
    }

    /**
     * A TLS 1.2 CertificateRequest: the client chain and key come from the key manager for the
     * requested certificate types and authorities, with a signature scheme the server accepts.
     * Without them an empty Certificate is sent.
     */
    private static class RecvCertificateRequestTask12 extends ClientProcessCertificateRequestTask {

        private final CertificateRequestMessage request;

        RecvCertificateRequestTask12(CertificateRequestMessage request) {
            // The request is kept in this subclass's own field.
            super(null);
            this.request = request;
        }

        @Override
        public String getName() {
            return "TLS 1.2 Client RecvCertificateRequestTask";
        }

        @Override
        public void execute(HandshakeContext hc, RecordLayer recordLayer, SSLContextImpl config) {
            ((ClientHandshakeState) hc.getHandshakeListener()).setCertificateRequested(true);

            List<String> keyTypes = new ArrayList<String>();
            // These are the TLS ClientCertificateType codes rsa_sign (1), dss_sign (2) and
            // ecdsa_sign (64). Any other code is skipped, so the list can end up empty.
            for (byte type : request.getCertificateTypes()) {
                if (type == 1) {
                    keyTypes.add("RSA");
                } else if (type == 2) {
                    keyTypes.add("DSA");
                } else if (type == 64) {
                    keyTypes.add("EC");
                }
            }
            // The version is fixed to TLS 1.2 for the credential choice.
            chooseCredential(keyTypes.toArray(new String[keyTypes.size()]), request.getAuthorities(),
                    ProtocolVersion.TLS_1_2, request.getSignatureSchemes(), hc, config);
        }

        @Override
        void setCredential(HandshakeContext hc, X509Certificate[] chain, PrivateKey privateKey) {
            // The chosen chain and key are stored on the TLS 1.2 client state.
            ClientHandshakeState clientState = (ClientHandshakeState) hc.getHandshakeListener();
            clientState.setClientCertificates(chain);
            clientState.setClientPrivateKey(privateKey);
        }
    }
}
