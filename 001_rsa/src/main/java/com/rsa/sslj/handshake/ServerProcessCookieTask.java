/*
 * Rebuilds the start of the TLS 1.3 transcript for a ClientHello that answers a stateless
 * HelloRetryRequest. The cookie manager checks the cookie and returns the first ClientHello's
 * hash. The task encodes a message_hash over that hash and a HelloRetryRequest rebuilt from this
 * ClientHello. Those bytes are kept as the retry transcript and placed before the current
 * transcript. The PSK binder check and later transcript hashes depend on that order.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.GrowableBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles the second ClientHello after a stateless HelloRetryRequest: the cookie is checked with
 * the CookieManager that issued it, and the message_hash and HelloRetryRequest that the server
 * did not keep are put back in front of the transcript.
 */
public class ServerProcessCookieTask extends HandshakeAdapter {

    private final Tls13ClientHello clientHello;

    public ServerProcessCookieTask(Tls13ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server ProcessCookieTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        CookieExtension cookie = (CookieExtension) this.clientHello.loadExtension(TlsExtensionType.COOKIE.getCode());
        // A ClientHello without a cookie is a first ClientHello, so the task leaves it alone.
        if (cookie == null) {
            return;
        }
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();
        // The cookie carries the hash of the first ClientHello; null means it was not issued here.
        byte[] clientHelloHash = sslContext.getCookieManager().checkCookie(cookie.getCookie(), context.getHost(),
                context.getCipherSuite().getHashAlgorithm());
        if (clientHelloHash == null) {
            throw new AlertException("Invalid cookie in ClientHello", AlertDescription.ILLEGAL_PARAMETER);
        }

        // The retry named one group, and the second ClientHello shares that group alone.
        KeyShareClientHelloExtension keyShare = (KeyShareClientHelloExtension) this.clientHello
                .loadExtension(TlsExtensionType.KEY_SHARE.getCode());
        // Without a key share the group the retry named cannot be recovered, so the handshake
        // fails with missing_extension.
        if (keyShare == null || keyShare.getKeyShares().isEmpty()) {
            throw new AlertException("No key_share extension in ClientHello", AlertDescription.MISSING_EXTENSION);
        }
        // Only the first share is used.
        NamedGroup group = keyShare.getKeyShares().get(0).getGroup();
        List<TlsExtension> entries = new ArrayList<TlsExtension>();
        // supported_versions, key_share (group only) and cookie are the extensions this rebuilt
        // HelloRetryRequest carries.
        entries.add(new SupportedVersionsExtension(context.getNegotiatedVersion()));
        entries.add(new NamedGroupKeyShareExtension(group));
        entries.add(new CookieExtension(cookie.getCookie()));
        // The entries are sorted with the context's own comparator, so they are encoded in a fixed
        // order. The transcript hash covers every byte.
        Collections.sort(entries, new HandshakeContext.EntryComparator());
        HelloRetryRequest retry = new HelloRetryRequest(context.getNegotiatedVersion().getCode(),
                this.clientHello.getSessionId(), context.getCipherSuite().getIdBytes(), entries);

        // A message_hash is the synthetic handshake message that holds the first ClientHello's
        // hash in place of the message itself.
        MessageHash messageHash = new MessageHash(clientHelloHash);
        ByteBuffer hashBuffer = ByteBuffer.allocate(messageHash.getEncodedLength());
        messageHash.write(hashBuffer);
        // Each buffer is flipped so that append reads what was just written.
        hashBuffer.flip();
        ByteBuffer retryBuffer = retry.newBuffer();
        retry.write(retryBuffer);
        retryBuffer.flip();

        GrowableBuffer prefix = new GrowableBuffer();
        prefix.append(hashBuffer);
        prefix.append(retryBuffer);
        // Kept for the PSK binder check, as SendHelloRetryRequestTask does.
        context.setRetryTranscript(prefix.toByteArray());

        // The transcript so far holds only this ClientHello.
        GrowableBuffer transcript = new GrowableBuffer();
        // The result is message_hash, then HelloRetryRequest, then the current ClientHello, which
        // is the order TLS 1.3 hashes them in after a retry.
        transcript.append(ByteBuffer.wrap(context.getRetryTranscript()));
        transcript.append(ByteBuffer.wrap(context.getTranscript().toByteArray()));
        context.setTranscript(transcript);
        // Later tasks are told that this handshake went through a retry.
        state.setHelloRetryRequested(true);
    }
}
