package com.rsa.sslj.handshake;

public class ProcessFlightTask extends HandshakeBase {

    private ClientKeyExchange keyExchangeMessage;
    private CertificateVerifyMessage certificateVerifyMessage;

    public ProcessFlightTask(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl config,
            ClientKeyExchange keyExchangeMessage,
            CertificateVerifyMessage certificateVerifyMessage){

        super(hc, recordLayer, config);
        this.keyExchangeMessage = keyExchangeMessage;
        this.certificateVerifyMessage = certificateVerifyMessage;
    }

    @Override
    public void run(){

        // Runs on its own queue in a fixed order: key exchange, certificate verify, then
        // ChangeCipherSpec.
        TaskQueue taskQueue = new TaskQueue();
        taskQueue.addIfReady(
                new RecvClientKeyExchangeTask(keyExchangeMessage));
        taskQueue.addIfReady(
                new RecvCertificateVerifyTask(certificateVerifyMessage));
        taskQueue.addIfReady(
                new RecvChangeCipherSpecTask());
        TaskEngine.runTasks(taskQueue, state, config, session);
    }

}
