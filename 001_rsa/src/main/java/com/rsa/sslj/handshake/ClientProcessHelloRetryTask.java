/*
 * Reacts to a HelloRetryRequest on the client. If the retry names a key_share group, that group is
 * checked and a fresh key pair is made for it. The pair is recorded in the
 * Tls13ClientHandshakeState, and a key_share with that single entry is added to the context. A
 * returned cookie is echoed the same way. Only after these entries are in place are a
 * ChangeCipherSpec and the second ClientHello queued, so the second hello is built from them.
 */
package com.rsa.sslj.handshake;

import java.security.KeyPair;
import java.util.Collections;

/**
 * Answers a HelloRetryRequest: a key share for the group the server asked for, the server's
 * cookie, and a second ClientHello.
 */
public class ClientProcessHelloRetryTask extends HandshakeAdapter {

    private final HelloRetryRequest helloRetryRequest;

    public ClientProcessHelloRetryTask(HelloRetryRequest helloRetryRequest) {
        this.helloRetryRequest = helloRetryRequest;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Client ProcessHelloRetryTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13ClientHandshakeState c = (Tls13ClientHandshakeState) context.getHandshakeListener();
        NamedGroupKeyShareExtension keyShare = (NamedGroupKeyShareExtension) this.helloRetryRequest
                .loadExtension(TlsExtensionType.KEY_SHARE.getCode());
        // A retry without a key_share asks only for other changes, such as a cookie, so no new key
        // pair is made.
        if (keyShare != null) {
            NamedGroup group = keyShare.getNamedGroup();
            // The group must be one the client offered in supported_groups and has not yet
            // shared.
            if (!EnabledNamedGroups.contains(group) || c.getEphemeralKey(group) != null) {
                throw new AlertException("HelloRetryRequest selected an invalid group", AlertDescription.ILLEGAL_PARAMETER);
            }
            KeyPair kp = KeyExchangeUtil.generateKeyPair(group, context.getPremasterSecret(), sslContext);
            // Recording the pair by group lets ClientProcessServerHelloKeyShareTask find it when
            // the ServerHello names this group.
            c.addEphemeralKey(group, kp);
            // Replaces the first key_share entry.
            context.addEntry(new KeyShareClientHelloExtension(
                    Collections.singletonList(new KeyShareEntry(group, kp.getPublic()))));
        }
        CookieExtension cookie = (CookieExtension) this.helloRetryRequest
                .loadExtension(TlsExtensionType.COOKIE.getCode());
        // The server's cookie bytes go back unchanged, in a new extension for the second
        // ClientHello.
        if (cookie != null) {
            context.addEntry(new CookieExtension(cookie.getCookie()));
        }

        // Queued in this order, so the ChangeCipherSpec comes before the second ClientHello.
        this.queue.addIfReady(new Tls13SendChangeCipherSpecMessageTask());
        this.queue.addIfReady(new Tls13ClientSendClientHelloTask());
    }
}
