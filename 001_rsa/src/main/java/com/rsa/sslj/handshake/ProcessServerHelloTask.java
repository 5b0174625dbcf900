/*
 * Client-side processing of a ServerHello. It checks that the echoed legacy session id matches
 * what the client sent and resolves any pre-shared key the server selected. It then queues the key
 * share, early secret, handshake secret and server handshake-protection tasks in that order, and
 * expects EncryptedExtensions next.
 */
package com.rsa.sslj.handshake;

import java.util.Arrays;

public class ProcessServerHelloTask extends HandshakeAdapter {

    private ServerHello serverHello;

    public ProcessServerHelloTask(ServerHello serverHello) {
        this.serverHello = serverHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Client ProcessServerHelloTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13HandshakeState c = (Tls13HandshakeState) context.getHandshakeListener();
        // The echoed session id must equal the bytes Tls13ClientSendClientHelloTask stored with
        // setLegacySessionId, byte for byte; an empty value matches only an empty one.
        if (!Arrays.equals(c.getLegacySessionId(), serverHello.getSessionId())) {
            throw new AlertException("Invalid session id in ServerHello", AlertDescription.ILLEGAL_PARAMETER);
        }
        // The pre_shared_key extension is optional; when it is absent, no PSK credential is set
        // and the handshake carries on with the key share alone.
        PreSharedKeyExtension pskExtension = (PreSharedKeyExtension) this.serverHello.loadExtension(TlsExtensionType.PRE_SHARED_KEY
                .getCode());
        if (pskExtension != null) {
            // The selected identity is looked up as an index in the client's PSK key manager, and
            // an index with no key ends the handshake with illegal_parameter.
            int selectedIdentity = pskExtension.getSelectedIdentity();
            PskKeyManager mgr = sslContext.getPskKeyManager();
            PskCredential credential = mgr.getKey(selectedIdentity);
            if (credential == null) {
                throw new AlertException("Server returned bad PSK index: " + selectedIdentity, AlertDescription.ILLEGAL_PARAMETER);
            } else {
                c.setPskCredential(credential);
            }
        }

        // Queued in key-schedule order: the shared key from the key share and the early secret
        // both feed the handshake secret, from which the server handshake keys are applied.
        this.queue.addIfReady(new ClientProcessServerHelloKeyShareTask(this.serverHello));
        this.queue.addIfReady(new Tls13CalculateEarlySecretTask());
        this.queue.addIfReady(new Tls13CalculateHandshakeSecretTask());
        this.queue.addIfReady(new Tls13ApplyServerHandshakeSecurityParamsTask());
        context.setExpectedMessageType(HandshakeType.ENCRYPTED_EXTENSIONS.getCode());
    }
}
