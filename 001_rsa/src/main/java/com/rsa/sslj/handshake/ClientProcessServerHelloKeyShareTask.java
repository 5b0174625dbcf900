/*
 * Reads the key_share of a TLS 1.3 ServerHello on the client. The group the server names is looked
 * up among the key pairs the client recorded for its own shares, including one added after a
 * HelloRetryRequest. The matching pair, the group and the decoded server public key are then
 * stored in the Tls13ClientHandshakeState for the key exchange.
 */
package com.rsa.sslj.handshake;

import java.security.KeyPair;

/**
 * Picks up the server's key share: the group must be one the client shared, and the server's
 * public key becomes the peer key for the handshake secret.
 */
public class ClientProcessServerHelloKeyShareTask extends HandshakeAdapter {

    private final ServerHello serverHello;

    public ClientProcessServerHelloKeyShareTask(ServerHello serverHello) {
        this.serverHello = serverHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Client ProcessServerHelloKeyShareTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13ClientHandshakeState c = (Tls13ClientHandshakeState) context.getHandshakeListener();
        ServerKeyShareExtension keyShare = (ServerKeyShareExtension) this.serverHello
                .loadExtension(TlsExtensionType.KEY_SHARE.getCode());
        // A missing key_share is accepted only when a PSK credential is set. Otherwise the
        // handshake fails with missing_extension.
        if (keyShare == null) {
            // Only a PSK-only handshake goes without a key share.
            if (c.getPskCredential() == null) {
                throw new AlertException("No key_share extension in ServerHello", AlertDescription.MISSING_EXTENSION);
            }
            return;
        }
        NamedGroup group = keyShare.getNamedGroup();
        KeyPair kp = c.getEphemeralKey(group);
        // A null pair means the server chose a group the client sent no share for, for example a
        // group offered only in supported_groups.
        if (kp == null) {
            throw new AlertException("Server key share is for a group the client did not share", AlertDescription.ILLEGAL_PARAMETER);
        }
        c.setSelectedGroup(group);
        c.setKeyPair(kp);
        // The server's key_exchange bytes are decoded as a public key of the chosen group, using
        // the context's JCE provider.
        c.setPeerPublicKey(KeyExchangeUtil.decodePublicKey(keyShare.getServerShare().getKeyExchange(), group,
                HandshakeUtil.getJceProvider(sslContext)));
    }
}
