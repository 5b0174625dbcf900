/*
 * Handshake task that, when the server is set to force a HelloRetryRequest, replaces the whole
 * server flight with a retry. It picks a group the client lists in supported_groups but did not
 * send a key share for. It then clears the pending queue, adds the supported_versions entry,
 * records the group in the server state and queues SendHelloRetryRequestTask. If there is no such
 * group, nothing changes and the normal flight goes on.
 */
package com.rsa.sslj.handshake;

/**
 * With the force-HRR property set, answers a ClientHello without a cookie with a stateless
 * HelloRetryRequest instead of the server flight.
 */
public class ServerForceHelloRetryRequestTask extends HandshakeAdapter {

    private final Tls13ClientHello clientHello;

    public ServerForceHelloRetryRequestTask(Tls13ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server ForceHelloRetryRequestTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        // A cookie means this ClientHello already answers a retry, so a second retry is never
        // forced.
        if (!SecurityProperties.isServerForceHrr()
                || this.clientHello.loadExtension(TlsExtensionType.COOKIE.getCode()) != null) {
            return;
        }
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();
        // A retry may only ask for a group the client supports and has not shared yet
        // (RFC 8446 4.1.4): the first such provider group.
        KeyShareClientHelloExtension keyShare = (KeyShareClientHelloExtension) this.clientHello
                .loadExtension(TlsExtensionType.KEY_SHARE.getCode());
        NamedGroup group = null;
        // Without a supported_groups extension the list is null, no group can be chosen and the
        // task returns below.
        if (state.getSupportedGroups() != null) {
            // The provider's enabled order decides. If the client lists groups A and B but shared
            // only A, B is picked, provided it is enabled.
            for (NamedGroup candidate : EnabledNamedGroups.getGroups()) {
                if (state.getSupportedGroups().contains(candidate) && !isShared(keyShare, candidate)) {
                    group = candidate;
                    break;
                }
            }
        }
        // With no such group left, the full flight answers instead.
        if (group == null) {
            return;
        }
        // The rest of the flight is dropped; only the retry is sent.
        this.queue.clear();
        // A HelloRetryRequest carries the selected version, just as a ServerHello does.
        context.addEntry(new SupportedVersionsExtension(context.getNegotiatedVersion()));
        // The group is recorded on the state before the retry task is queued.
        state.setSelectedGroup(group);
        this.queue.addIfReady(new SendHelloRetryRequestTask(this.clientHello));
    }

    /**
     * Returns true when the client already sent a key share for the group. A missing key_share
     * extension counts as nothing shared.
     */
    private static boolean isShared(KeyShareClientHelloExtension keyShare, NamedGroup group) {
        if (keyShare != null) {
            for (KeyShareEntry entry : keyShare.getKeyShares()) {
                if (entry.getGroup() == group) {
                    return true;
                }
            }
        }
        return false;
    }
}
