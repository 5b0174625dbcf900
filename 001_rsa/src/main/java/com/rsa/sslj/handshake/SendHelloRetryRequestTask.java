/*
 * Sends a TLS 1.3 HelloRetryRequest naming the group chosen by SelectNamedGroupTask, then flags
 * the state so SelectEphemeralKeyTask rejects a second mismatch. When retries are forced, a cookie
 * carries the state and the connection state is reset. Otherwise the transcript is collapsed into
 * one message_hash and the request is sent. The resulting transcript is then kept for
 * SelectPSKTask's binder check on the next ClientHello.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public class SendHelloRetryRequestTask extends HandshakeAdapter {
    private Tls13ClientHello clientHello;

    SendHelloRetryRequestTask(Tls13ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server SendHelloRetryRequestTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();
        context.setSession(SSLSessionImpl.createSession(
                context.getNegotiatedVersionCode(),
                context.getCipherSuite(),
                state.getLegacySessionId(),
                context.getHost(),
                context.getPort()));

        // add the selected group to the extension list
        if (state.getSelectedGroup() != null) {
            // With no selected group, the request still goes out, only without the key_share
            // entry.
            context.addEntry(new NamedGroupKeyShareExtension(state.getSelectedGroup()));
        }

        if (SecurityProperties.isServerForceHrr()) {
            // send the HRR with a cookie and reset the connection state
            Cookie cookie = engineState.getCookieManager().createCookie(clientHello, context.getHost(), context.getCipherSuite().getHashAlgorithm());
            // The cookie is built from this ClientHello, the peer host and the suite's hash
            // algorithm.
            context.addEntry(new CookieExtension(cookie.getCookie()));
            sendHelloRetryExtensions(context, recordLayer);
            // The reset runs after sending, and this branch does not set the expected next
            // message.
            context.resetConnectionState();
        } else {
            // replace the transcript with a message_hash of it
            byte[] hash = Digest.hash(context.getTranscript().toByteArray(),
                    context.getCipherSuite().getHashAlgorithm(),
                    HandshakeUtil.getJceProvider(engineState));

            MessageHash messageHash = new MessageHash(hash);
            ByteBuffer buffer = ByteBuffer.allocate(messageHash.getEncodedLength());
            messageHash.write(buffer);

            // The transcript must be cleared before the message_hash is written; otherwise the
            // earlier messages would stay ahead of it.
            context.getTranscript().reset();
            HandshakeUtil.updateTranscript(context, buffer, 0);

            sendHelloRetryExtensions(context, recordLayer);

            // keep the synthetic transcript for the next ClientHello
            context.setRetryTranscript(context.getTranscript().toByteArray());

            context.setExpectedMessageType(HandshakeType.CLIENT_HELLO.getCode());
        }

        state.setHelloRetryRequested(true);
    }

    private void sendHelloRetryExtensions(HandshakeContext context, RecordLayer recordLayer) {
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();
        HandshakeUtil.sendHandshake(
                new HelloRetryRequest(context.getNegotiatedVersion().getCode(),
                state.getLegacySessionId(),
                context.getCipherSuite().getIdBytes(),
                context.getSortedEntries()),
                context, recordLayer);
    }
}
