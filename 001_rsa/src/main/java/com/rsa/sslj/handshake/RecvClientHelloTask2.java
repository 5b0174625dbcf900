package com.rsa.sslj.handshake;

/**
 * Queues the whole TLS 1.3 server flight for one ClientHello. Later tasks edit this queue: PSK
 * selection removes the certificate tasks, and a missing key share clears it for a
 * HelloRetryRequest.
 */
public class RecvClientHelloTask2 extends HandshakeAdapter {
    private ClientHello2 clientHello;

    public RecvClientHelloTask2(ClientHello2 clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server RecvClientHelloTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        this.context.add(new ServerProcessClientHelloTask(clientHello));
        this.context.add(new ServerMatchSniTask());
        this.context.add(new SelectCipherSuiteTask2(clientHello));
        this.context.add(new ServerForceHelloRetryRequestTask(clientHello));
        this.context.add(new ServerProcessCookieTask(clientHello));
        // Runs after cipher suite selection because it compares the PSK hash with the selected
        // suite's hash. Runs before SelectEphemeralKeyTask, which it removes in PSK-only mode.
        this.context.add(new SelectPSKTask(clientHello));
        this.context.add(new ServerProcessFragmentLimitTask(clientHello));
        this.context.add(new Tls13CalculateEarlySecretTask());

        // prepare hello
        this.context.add(new ServerPrepareHelloTask());
        this.context.add(new SelectEphemeralKeyTask(clientHello));
        this.context.add(new ServerSniExtensionTask(ProtocolVersion.TLS_1_3));

        // server hello
        this.context.add(new SendServerHelloTask());

        // switch to handshake keys
        this.context.add(new Tls13SendChangeCipherSpecMessageTask());
        // The handshake secret needs the key pair chosen by SelectEphemeralKeyTask.
        this.context.add(new Tls13CalculateHandshakeSecretTask());
        this.context.add(new Tls13ApplyServerHandshakeSecurityParamsTask());

        // send encrypted extension, etc
        this.context.add(new Tls13ServerAddCertificateAuthoritiesExtensionTask());
        this.context.add(new SendEncryptedExtensionsTask());
        this.context.add(new SendCertificateRequestTask());
        this.context.add(new ServerCertificateStatusTask2(clientHello));
        this.context.add(new SendCertificatesTask2());
        this.context.add(new SendCertificateVerifyTask2());
        this.context.add(new SendFinishedTask3());
        this.context.add(new Tls13CalculateMasterSecretTask());

        // switch to application keys
        this.context.add(new Tls13ApplyServerAppSecurityParamsTask());
        // Client handshake keys are applied only after the server's flight has been queued.
        this.context.add(new ApplyClientHandshakeSecurityParamsTask());

        // setup verification hash for Finished message
        this.context.add(new SetServerAppHashTask());
    }
}
