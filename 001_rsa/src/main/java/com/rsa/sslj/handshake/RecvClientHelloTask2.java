package com.rsa.sslj.handshake;

/**
 * Queues the whole TLS 1.3 server flight for one ClientHello. Later tasks edit this queue: PSK
 * selection removes the certificate tasks, and a missing key share clears it for a
 * HelloRetryRequest.
 */
public class RecvClientHelloTask2 extends HandshakeAdapter {
    private Tls13ClientHello clientHello;

    public RecvClientHelloTask2(Tls13ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server RecvClientHelloTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        this.context.addIfReady(new ServerProcessClientHelloTask(clientHello));
        this.context.addIfReady(new ServerMatchSniTask());
        this.context.addIfReady(new SelectCipherSuiteTask2(clientHello));
        this.context.addIfReady(new ServerForceHelloRetryRequestTask(clientHello));
        this.context.addIfReady(new ServerProcessCookieTask(clientHello));
        // Runs after cipher suite selection because it compares the PSK hash with the selected
        // suite's hash. Runs before SelectEphemeralKeyTask, which it removes in PSK-only mode.
        this.context.addIfReady(new SelectPSKTask(clientHello));
        this.context.addIfReady(new ServerProcessFragmentLimitTask(clientHello));
        this.context.addIfReady(new Tls13CalculateEarlySecretTask());

        // prepare hello
        this.context.addIfReady(new ServerPrepareHelloTask());
        this.context.addIfReady(new SelectEphemeralKeyTask(clientHello));
        this.context.addIfReady(new ServerSniExtensionTask(ProtocolVersion.TLS_1_3));

        // server hello
        this.context.addIfReady(new SendServerHelloTask());

        // switch to handshake keys
        this.context.addIfReady(new Tls13SendChangeCipherSpecMessageTask());
        // The handshake secret needs the key pair chosen by SelectEphemeralKeyTask.
        this.context.addIfReady(new Tls13CalculateHandshakeSecretTask());
        this.context.addIfReady(new Tls13ApplyServerHandshakeSecurityParamsTask());

        // send encrypted extension, etc
        this.context.addIfReady(new AddCertificateAuthoritiesExtensionTask());
        this.context.addIfReady(new SendEncryptedExtensionsTask());
        this.context.addIfReady(new SendCertificateRequestTask());
        this.context.addIfReady(new ServerCertificateStatusTask2(clientHello));
        this.context.addIfReady(new SendCertificatesTask2());
        this.context.addIfReady(new SendCertificateVerifyTask2());
        this.context.addIfReady(new SendFinishedTask3());
        this.context.addIfReady(new Tls13CalculateMasterSecretTask());

        // switch to application keys
        this.context.addIfReady(new Tls13ApplyServerAppSecurityParamsTask());
        // Client handshake keys are applied only after the server's flight has been queued.
        this.context.addIfReady(new ApplyClientHandshakeSecurityParamsTask());

        // setup verification hash for Finished message
        this.context.addIfReady(new SetServerAppHashTask());
    }
}
