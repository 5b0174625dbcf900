/*
 * Chooses the server's TLS 1.3 key share from the ClientHello. When no offered share is usable, it
 * replaces the pending task queue with a HelloRetryRequest flight instead. On a match it records
 * the group, the client's decoded public key and a freshly generated server key pair in
 * ServerHandshakeState. It also adds the server key_share entry, which SendServerHelloTask later
 * picks up from the context's sorted entries.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.security.KeyPair;

/**
 * Chooses the key share group by EnabledNamedGroups order rather than by the client's order of
 * shares.
 */
public class SelectEphemeralKeyTask extends HandshakeAdapter {
    private Tls13ClientHello clientHello;

    SelectEphemeralKeyTask(Tls13ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server SelectEphemeralKeyTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();
        // SelectPSKTask removes this task when it selects PSK_KE, so reaching this point means a
        // key share is required and its absence is fatal.
        KeyShareClientHelloExtension keyShare = (KeyShareClientHelloExtension) clientHello.loadExtension(TlsExtensionType.KEY_SHARE.getCode());
        if (keyShare == null) {
            throw new AlertException("No key_share extension in ClientHello", AlertDescription.MISSING_EXTENSION);
        }

        // iterate over the supported keys
        for (NamedGroup group : EnabledNamedGroups.getGroups()) {
            // Server order wins. With enabled groups [A, B] and client shares [B, A], A is chosen
            // because the outer loop walks the enabled groups first.
            for (KeyShareEntry keyShareEntry : keyShare.getKeyShares()) {
                if (keyShareEntry.getGroup() == group) {
                    // A null supported_groups list skips this check. A share for a group the
                    // client did not list is rejected, not skipped.
                    if (state.getSupportedGroups() != null && !state.getSupportedGroups().contains(group)) {
                        throw new AlertException("Client key share not listed in the supported_groups extension", AlertDescription.ILLEGAL_PARAMETER);
                    }

                    if (Debug.isSsl()) {
                        Debug.println("Matched key_share for named group " + group.getGroupName());
                    }

                    state.setSelectedGroup(group);
                    state.setPeerPublicKey(KeyExchangeUtil.decodePublicKey(keyShareEntry.getKeyExchange(), group, engineState.getConfig().jceProvider));
                    KeyPair keyPair = KeyExchangeUtil.generateKeyPair(group, context.getPremasterSecret(), engineState);
                    state.setKeyPair(keyPair);

                    // add server key share extension to the response
                    KeyShareEntry response = new KeyShareEntry(group, keyPair.getPublic());
                    ServerKeyShareExtension serverKeyShareExtension = new ServerKeyShareExtension(response);
                    serverKeyShareExtension.setVersion(ProtocolVersion.TLS_1_3);
                    context.addEntry(serverKeyShareExtension);
                    // Returning keeps the rest of the queue intact; only the no-match path below
                    // rewrites it.
                    return;
                }
            }
        }

        // no overlapping key share found
        if (state.isHelloRetryRequested()) {
            // we already sent a HRR
            throw new AlertException("Client key share not supported in HRR", AlertDescription.ILLEGAL_PARAMETER);
        }

        // we need to send a HRR tell the client to retry with the following named groups
        this.queue.clear();
        // queue.clear has dropped every pending task, so the handshake continues only with these.
        // SelectNamedGroupTask must come first because SendHelloRetryRequestTask reads the group
        // it stores.
        this.queue.addIfReady(new SelectNamedGroupTask());
        this.queue.addIfReady(new SendHelloRetryRequestTask(clientHello));

        if (state.getLegacySessionId() != null && state.getLegacySessionId().length > 0) {
            // A non-empty legacy session id is taken as the client's request for the compatibility
            // change_cipher_spec that follows the HelloRetryRequest.
            this.queue.addIfReady(new Tls13SendChangeCipherSpecMessageTask());
        }
    }
}
