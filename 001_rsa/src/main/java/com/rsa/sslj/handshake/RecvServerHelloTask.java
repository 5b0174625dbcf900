/*
 * First client-side step for a ServerHello-shaped message. It checks the extensions, the version
 * and the cipher suite against what the client enabled and offered, creates a new session, and
 * then branches. A random equal to the HelloRetryRequest value marks a retry: the transcript
 * restarts with a message_hash of the earlier messages followed by this message, and retry
 * validation and processing tasks are queued. Otherwise the message is appended to the transcript,
 * the server random is stored, and ServerHello tasks are queued.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

public class RecvServerHelloTask extends HandshakeAdapter {

    private ServerHello serverHello;

    public RecvServerHelloTask(ServerHello serverHello) {
        this.serverHello = serverHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Client RecvServerHelloTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        ExtensionFactory.checkServerHelloExtensions(context, this.serverHello);
        byte[] sessionId = this.serverHello.getSessionId();
        context.setNegotiatedVersionCode(this.serverHello.getProtocolVersion());
        context.setNegotiatedVersion(ProtocolVersion.fromCode(context.getNegotiatedVersionCode()));
        if (!context.getEnabledVersions().contains(context.getNegotiatedVersion())) {
            throw new AlertException("Client does not support server chosen protocol: "
                    + context.getNegotiatedVersion(), AlertDescription.ILLEGAL_PARAMETER);
        }
        // The chosen suite must resolve, must be one the client offered, and must permit the
        // negotiated version; each failure raises illegal_parameter.
        context.setCipherSuite(CipherSuite.fromIdBytes(this.serverHello.getCipherSuite()));
        if (context.getCipherSuite() == null) {
            throw new AlertException("No shared ciphers", AlertDescription.ILLEGAL_PARAMETER);
        }
        if (!context.getCipherSuites().contains(context.getCipherSuite())) {
            throw new AlertException("Cipher-suite not from sent options", AlertDescription.ILLEGAL_PARAMETER);
        }
        if (!context.getCipherSuite().supportsVersion(context.getNegotiatedVersion())) {
            throw new AlertException("Cipher-suite not suitable for protocol version", AlertDescription.ILLEGAL_PARAMETER);
        }
        context.setHandshakeComplete(false);
        // Every ServerHello here creates a new session, so a context that forbids session creation
        // cannot continue.
        if (!context.isSessionCreationEnabled()) {
            throw new AlertException(new SSLException("Handshake cannot be completed, as new session cannot be started"), AlertDescription.ILLEGAL_PARAMETER);
        }

        context.setSession(SSLSessionImpl.createSession(context.getNegotiatedVersionCode(),
                context.getCipherSuite(),
                sessionId,
                context.getHost(),
                context.getPort()));

        // A second retry in the same handshake is treated as an unexpected message.
        if (ByteUtil.constantTimeEquals(HelloRetryRequest.getHelloRetryRandom(), this.serverHello.getRandom())) {
            if (context.isHelloRetryReceived()) {
                HandshakeUtil.throwUnexpectedMessage(this.serverHello.getHandshakeTypeValue());
            }
            context.setHelloRetryReceived(true);
            HelloRetryRequest retry = new HelloRetryRequest();
            retry.setExtensionData(this.serverHello.getExtensionData());
            // The earlier transcript is hashed with the hash of the suite the server just chose,
            // collapsing those messages into one message_hash message.
            byte[] helloRetryRequestHash = Digest.hash(context.getPreviousTranscript(),
                    context.getCipherSuite().getHashName(),
                    HandshakeUtil.getJceProvider(sslContext));
            MessageHash messageHash = new MessageHash(helloRetryRequestHash);
            final ByteBuffer buff = ByteBuffer.allocate(messageHash.getEncodedLength());
            messageHash.write(buff);
            // The reset must come first, then the message_hash, then the retry message itself; any
            // other order changes every later transcript hash.
            context.getTranscript().reset();
            HandshakeUtil.updateTranscript(context, buff, 0);
            HandshakeUtil.updateTranscript(context, ByteBuffer.wrap(this.serverHello.getMessageBytes()), 0);
            this.queue.addIfReady(new ValidateHelloExtensionsTask(retry, true));
            this.queue.addIfReady(new ClientProcessHelloRetryTask(retry));
        } else {
            HandshakeUtil.updateTranscript(context, ByteBuffer.wrap(this.serverHello.getMessageBytes()), 0);
            // The server random is kept only for a real ServerHello, never for a retry.
            context.setServerRandom(this.serverHello.getRandom());
            this.queue.addIfReady(new ValidateHelloExtensionsTask(this.serverHello, false));
            this.queue.addIfReady(new ProcessServerHelloTask(this.serverHello));
        }
    }

}
