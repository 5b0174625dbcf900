/*
 * Answers a TLS 1.3 ClientHello on the server by queueing every task of the response in order. The
 * order is the ClientHello checks and selections, the early secret, ServerHello, the handshake
 * secret and keys, and the encrypted flight up to server Finished. Then come the master secret and
 * the switch to application keys. The tasks run later in queue order and share the handshake
 * context, so each one relies on values set by the tasks before it. Moving a task can leave a
 * later one reading values that are not yet set.
 */
package com.rsa.sslj.handshake;

/**
 * Queues the whole TLS 1.3 server flight for one ClientHello. Later tasks edit this queue: PSK
 * selection removes the certificate tasks, and a missing key share clears it for a
 * HelloRetryRequest.
 */
public class Tls13ServerRecvClientHelloTask extends HandshakeAdapter {
    private Tls13ClientHello clientHello;

    public Tls13ServerRecvClientHelloTask(Tls13ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server RecvClientHelloTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        this.queue.addIfReady(new ServerProcessClientHelloTask(clientHello));
        this.queue.addIfReady(new ServerMatchSniTask());
        this.queue.addIfReady(new Tls13ServerSelectCipherSuiteTask(clientHello));
        this.queue.addIfReady(new ServerForceHelloRetryRequestTask(clientHello));
        this.queue.addIfReady(new ServerProcessCookieTask(clientHello));
        // Runs after cipher suite selection because it compares the PSK hash with the selected
        // suite's hash. Runs before SelectEphemeralKeyTask, which it removes in PSK-only mode.
        this.queue.addIfReady(new SelectPSKTask(clientHello));
        this.queue.addIfReady(new ServerProcessFragmentLimitTask(clientHello));
        this.queue.addIfReady(new Tls13CalculateEarlySecretTask());

        // prepare hello
        this.queue.addIfReady(new ServerPrepareHelloTask());
        this.queue.addIfReady(new SelectEphemeralKeyTask(clientHello));
        this.queue.addIfReady(new ServerSniExtensionTask(ProtocolVersion.TLS_1_3));

        // server hello
        this.queue.addIfReady(new SendServerHelloTask());

        // switch to handshake keys
        this.queue.addIfReady(new Tls13SendChangeCipherSpecMessageTask());
        // The handshake secret needs the key pair chosen by SelectEphemeralKeyTask.
        this.queue.addIfReady(new Tls13CalculateHandshakeSecretTask());
        // Placed between ServerHello and EncryptedExtensions, because in TLS 1.3 every server
        // message after ServerHello goes under handshake keys.
        this.queue.addIfReady(new Tls13ApplyServerHandshakeSecurityParamsTask());

        // send encrypted extension, etc
        this.queue.addIfReady(new AddCertificateAuthoritiesExtensionTask());
        this.queue.addIfReady(new SendEncryptedExtensionsTask());
        this.queue.addIfReady(new SendCertificateRequestTask());
        // Queued before Tls13ServerSendCertificatesTask so the status entry it may add is already
        // in the context when the certificates are sent.
        this.queue.addIfReady(new Tls13ServerCertificateStatusTask(clientHello));
        this.queue.addIfReady(new Tls13ServerSendCertificatesTask());
        this.queue.addIfReady(new Tls13ServerSendCertificateVerifyTask());
        this.queue.addIfReady(new Tls13ServerSendFinishedTask());
        // Queued after the server's Finished and before any application keys are applied.
        this.queue.addIfReady(new Tls13CalculateMasterSecretTask());

        // switch to application keys
        this.queue.addIfReady(new Tls13ApplyServerAppSecurityParamsTask());
        // Client handshake keys are applied only after the server's flight has been queued.
        this.queue.addIfReady(new ApplyClientHandshakeSecurityParamsTask());

        // setup verification hash for Finished message
        this.queue.addIfReady(new SetServerAppHashTask());
    }
}
