/*
 * First TLS 1.3 server task on a ClientHello. It copies from the message into the context and
 * server state what later tasks read: random, legacy session id, supported groups, both signature
 * scheme lists and, if enabled, SNI names. It also refuses the handshake when session creation is
 * disabled and marks the handshake as running. Extensions that are absent leave the matching field
 * as it was.
 */
package com.rsa.sslj.handshake;

import java.util.Arrays;

import javax.net.ssl.SSLException;

/**
 * First step of the TLS 1.3 server on a ClientHello: keeps the client's random, legacy session id,
 * groups, signature schemes and server names for the tasks that follow.
 */
public class ServerProcessClientHelloTask extends HandshakeAdapter {

    private final Tls13ClientHello clientHello;

    public ServerProcessClientHelloTask(Tls13ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server ProcessClientHelloTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();
        // The random is stored before the session-creation check, so it is set even if that check
        // throws.
        context.setClientRandom(this.clientHello.getRandom());
        // Every TLS 1.3 handshake here creates a new session.
        if (!context.isSessionCreationEnabled()) {
            // The alert aborts the handshake before any other ClientHello data is stored.
            throw new AlertException(new SSLException("Handshake cannot be completed, as new session cannot be started"),
                    AlertDescription.ILLEGAL_PARAMETER);
        }
        context.setHandshakeComplete(false);
        // Marks the handshake as running.
        context.setHandshaking(true);

        // The legacy session id is echoed in the ServerHello.
        state.setLegacySessionId(this.clientHello.getSessionId());

        SupportedGroupsExtension groups = (SupportedGroupsExtension) this.clientHello
                .loadExtension(TlsExtensionType.SUPPORTED_GROUPS.getCode());
        // Without supported_groups the state's list stays unset, and the forced retry then finds
        // no group.
        if (groups != null) {
            state.setSupportedGroups(groups.getGroups());
        }

        SignatureAlgorithmsExtension sigAlgs = (SignatureAlgorithmsExtension) this.clientHello
                .loadExtension(TlsExtensionType.SIGNATURE_ALGORITHMS.getCode());
        if (sigAlgs != null) {
            // Arrays.asList gives a fixed-size list backed by the extension's array.
            state.setSignatureSchemes(Arrays.asList(sigAlgs.getAlgorithms()));
        }
        SignatureAlgorithmsExtension sigAlgsCert = (SignatureAlgorithmsExtension) this.clientHello
                .loadExtension(TlsExtensionType.SIGNATURE_ALGORITHMS_CERT.getCode());
        if (sigAlgsCert != null) {
            // signature_algorithms_cert limits the signatures in the certificate chain, apart from
            // the handshake signature.
            state.setCertSignatureSchemes(Arrays.asList(sigAlgsCert.getAlgorithms()));
        }

        // These SNI names drive ServerMatchSniTask.
        if (SecurityProperties.isServerServerNameIndicationEnabled()) {
            ServerNameExtension sni = (ServerNameExtension) this.clientHello
                    .loadExtension(TlsExtensionType.SERVER_NAME.getCode());
            if (sni != null) {
                context.setServerNames(sni.getServerNames());
            }
        }
    }
}
