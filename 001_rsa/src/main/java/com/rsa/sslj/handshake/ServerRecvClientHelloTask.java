/*
 * Starts the server's handling of a ClientHello. It negotiates the protocol version, installs a
 * version-specific handshake listener if none is set, and queues the TLS 1.2 or TLS 1.3 receive
 * task that processes the hello. Version negotiation comes first because both the listener and the
 * queued task depend on it.
 */
package com.rsa.sslj.handshake;

import java.util.List;

public class ServerRecvClientHelloTask extends HandshakeAdapter {
    private final ClientHello clientHello;

    public ServerRecvClientHelloTask(ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "Server RecvClientHelloTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        // The negotiated version is stored, and its code beside it.
        context.setNegotiatedVersion(ServerRecvClientHelloTask.negotiateVersion(context.getEnabledVersions(), this.clientHello));
        context.setNegotiatedVersionCode(context.getNegotiatedVersion().getCode());
        // Only TLS 1.2 takes this branch, and every other negotiated version goes down the TLS 1.3
        // path.
        if (context.getNegotiatedVersion() == ProtocolVersion.TLS_1_2) {
            // An existing listener is kept, so one installed earlier in the connection is not
            // replaced.
            if (context.getHandshakeListener() == null) {
                context.setHandshakeListener(new ClientHelloContext());
            }
            this.queue.addIfReady(new RecvClientHelloTask(this.clientHello));
        } else {
            if (context.getHandshakeListener() == null) {
                context.setHandshakeListener(new ServerHandshakeState());
            }
            // The hello is wrapped in its TLS 1.3 view before it is queued.
            this.queue.addIfReady(new Tls13ServerRecvClientHelloTask(new Tls13ClientHello(this.clientHello)));
        }
    }

    /**
     * With no supported_versions extension, TLS 1.2 is assumed. Otherwise the first version in the
     * extension's order that is also in localVersions is chosen. With no common version, alert 40
     * is raised.
     */
    private static ProtocolVersion negotiateVersion(List<ProtocolVersion> localVersions, ClientHello hello) {
        ClientSupportedVersionsExtension supportedVersions = (ClientSupportedVersionsExtension) hello.loadExtension(TlsExtensionType.SUPPORTED_VERSIONS.getCode());
        if (supportedVersions == null) {
            return ProtocolVersion.TLS_1_2;
        }
        int i = 0;
        // Client order decides: a client listing [TLS 1.3, TLS 1.2] gets TLS 1.2 against local
        // [TLS 1.2], and TLS 1.3 against local [TLS 1.2, TLS 1.3].
        while (i < supportedVersions.getVersions().size()) {
            ProtocolVersion protocolVersion = supportedVersions.getVersions().get(i);
            if (localVersions.contains(protocolVersion)) {
                return protocolVersion;
            }
            ++i;
        }
        throw new AlertException("Server cannot negotiate down to client protocol.", AlertDescription.HANDSHAKE_FAILURE);
    }
}
