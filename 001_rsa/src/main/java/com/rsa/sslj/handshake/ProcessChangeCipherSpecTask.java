/*
 * Handles a received ChangeCipherSpec record. It rejects one that arrives when another message is
 * expected, reads and logs the message, then switches the read side to the peer's keys and waits
 * for Finished. On a server whose handshake is not complete, it instead hands the pending
 * ClientKeyExchange and CertificateVerify to a delegated ProcessFlightTask.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public class ProcessChangeCipherSpecTask extends HandshakeAdapter {

    private ByteBuffer recordBuffer;
    private boolean serverSide;
    private ClientKeyExchange keyExchangeMessage;
    private CertificateVerifyMessage certificateVerifyMessage;

    public ProcessChangeCipherSpecTask(ByteBuffer recordBuffer,
                       boolean serverSide,
                       ClientKeyExchange keyExchangeMessage,
                       CertificateVerifyMessage certificateVerifyMessage) {

        this.recordBuffer = recordBuffer;
        this.serverSide = serverSide;
        this.keyExchangeMessage = keyExchangeMessage;
        this.certificateVerifyMessage = certificateVerifyMessage;
    }

    @Override
    public String getName() {
        return "TLS 1.2 ProcessChangeCipherSpecMessageTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {

        // The listener must be a HandshakeState, or this cast throws ClassCastException.
        HandshakeState state = (HandshakeState) hc.getHandshakeListener();

        // Any other expected type raises an unexpected_message alert before the record is read.
        if (hc.getExpectedMessageType() !=
               HandshakeType.READ_CHANGE_CIPHER_MSG.getCode()) {
            HandshakeUtil.throwUnexpectedMessage(
                       ContentType.CHANGE_CIPHER_SPEC.getCode());
        }

        ChangeCipherSpecMessage message = new ChangeCipherSpecMessage();
        message.read(recordBuffer);

        message.logMessage(true);

        // Switch read cipher
        if(serverSide) {
            // The read cipher is not switched on this path; the delegated flight runs the key
            // exchange, verify and change-cipher tasks instead.
            if(!hc.isHandshakeComplete()) {
                recordLayer.addDelegatedTask(
                        new ProcessFlightTask(hc,
                                              recordLayer, sslContext,
                                              keyExchangeMessage,
                                              certificateVerifyMessage));
            } else {
                recordLayer.setReadCipher(hc.getCipherSuite(),
                        state.getClientWriteKey(),
                        state.getClientIv(),
                        state.getClientMacKey(),
                        state.getTruncatedHmac() != null);
            }
        } else {
            // A client reads what the server writes, so the server's write key, IV and MAC key are
            // used.
            recordLayer.setReadCipher(hc.getCipherSuite(),
                    state.getServerWriteKey(),
                    state.getServerIv(),
                    state.getServerMacKey(),
                    state.getTruncatedHmac() != null);
        }

        // Expect the Finished message next
        hc.setExpectedMessageType(HandshakeType.FINISHED.getCode());
    }

}
