/*
 * Drives the server side of a connection. configure prepares a handshake and, on renegotiation,
 * sends a HelloRequest. handleClientHello passes the negotiation to a ServerVersionNegotiationTask
 * queued as a delegated task. Any message a server never receives is refused through
 * HandshakeUtil.throwUnexpectedMessage with its type code. The state, context and engine it shares
 * come from RoleHandshaker.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.GrowableBuffer;

import java.util.Collection;
import java.util.List;

/**
 * The handshaker of the server role: it waits for the ClientHello and handles the client's
 * messages. Its peer is the client, so isPeerClient() is true.
 */
public class ClientHelloHandshaker extends RoleHandshaker {

    public ClientHelloHandshaker(RecordLayer context, SSLContextImpl engine, String host, int port,
            byte[] sessionId, Collection<SniMatcher> sniMatchers) {
        super(context, engine, host, port, sessionId);
        // The SNI matchers are stored in the shared state, where later negotiation steps can reach
        // them.
        state.setSniMatchers(sniMatchers);
    }

    @Override
    boolean isPeerClient() {
        return true;
    }

    /**
     * Prepares for a handshake; it starts with the client's ClientHello. After a TLS 1.2
     * handshake, a HelloRequest asks the client for it.
     */
    @Override
    public void configure(List<ProtocolVersion> versions, List<CipherSuite> suites, boolean enabled) {
        // reset installs the enabled versions and suites before the handshake flag is set.
        reset(versions, suites, enabled);
        state.setHandshaking(true);
        // On the first handshake nothing is sent, because the server waits for the client's
        // ClientHello.
        if (!state.isInitialHandshake()) {
            HandshakeUtil.sendHandshake(new HelloRequest(), state, context);
        }
    }

    @Override
    void handleHelloRequest(HelloRequest message) {
        // A server never receives a HelloRequest, so it is reported using that message's type
        // code.
        HandshakeUtil.throwUnexpectedMessage(HandshakeType.HELLO_REQUEST.getCode());
    }

    /**
     * The version is negotiated on a delegated task, which then runs the handshake of that
     * version. A ClientHello after a finished handshake starts a new one; the transcript, which
     * already holds this ClientHello, is kept.
     */
    @Override
    void handleClientHello(ClientHello message) {
        if (!isHandshaking()) {
            // resetConnection would drop the transcript, so it is saved first and restored
            // afterwards, keeping this ClientHello's bytes for the hash.
            GrowableBuffer transcript = state.getTranscript();
            resetConnection();
            state.setTranscript(transcript);
            state.setHandshaking(true);
        }
        // The task is only queued here; the version negotiation and the rest of the handshake run
        // when the delegated task runs.
        context.addDelegatedTask(new ServerVersionNegotiationTask(state, context, engine, message));
    }

    @Override
    void handleServerHello(ServerHello message) {
        HandshakeUtil.throwUnexpectedMessage(HandshakeType.SERVER_HELLO.getCode());
    }

    @Override
    void handleEncryptedExtensions(EncryptedExtensions message) {
        HandshakeUtil.throwUnexpectedMessage(HandshakeType.ENCRYPTED_EXTENSIONS.getCode());
    }

    @Override
    void handleCertificateRequest13(CertificateRequestMessage message) {
        HandshakeUtil.throwUnexpectedMessage(HandshakeType.CERTIFICATE_REQUEST.getCode());
    }

    @Override
    void handleCertificateRequest(CertificateRequest message) {
        HandshakeUtil.throwUnexpectedMessage(HandshakeType.CERTIFICATE_REQUEST.getCode());
    }

    @Override
    void handleServerHelloDone() {
        HandshakeUtil.throwUnexpectedMessage(HandshakeType.SERVER_HELLO_DONE.getCode());
    }

    @Override
    void handleNewSessionTicket(NewSessionTicket message) {
        HandshakeUtil.throwUnexpectedMessage(HandshakeType.NEW_SESSION_TICKET.getCode());
    }
}
