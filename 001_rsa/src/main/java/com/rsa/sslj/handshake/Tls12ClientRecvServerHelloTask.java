/*
 * Processes the server's TLS 1.2 ServerHello on the client and fixes what the rest of the
 * handshake works with. It validates the chosen version and suite against what the client enabled
 * and offered, adds the message to the transcript, records the server random and checks
 * renegotiation_info. It then compares the echoed session id with the offered session: a match
 * resumes that session and derives keys from its stored master secret, otherwise a fresh session
 * is created. Extension results go to the context, session, state or record layer. The last step
 * sets the message type expected next.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

/**
 * A TLS 1.2 ServerHello on the client: version and suite checks, then either the resumption of the
 * offered session (keys from its master secret, ChangeCipherSpec expected next) or a new session
 * with the server's Certificate expected next.
 */
public class Tls12ClientRecvServerHelloTask extends HandshakeAdapter {

    private final ServerHello serverHello;

    public Tls12ClientRecvServerHelloTask(ServerHello serverHello) {
        this.serverHello = serverHello;
    }

    @Override
    public String getName() {
        return "TLS 1.2 Client RecvServerHelloTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {
        ClientHandshakeState state = (ClientHandshakeState) hc.getHandshakeListener();

        // Extensions are checked first, before the negotiated version, suite or session are
        // written to the context.
        ExtensionFactory.checkServerHelloExtensions(hc, serverHello);
        hc.setNegotiatedVersionCode(serverHello.getProtocolVersion());
        hc.setNegotiatedVersion(ProtocolVersion.fromCode(hc.getNegotiatedVersionCode()));
        if (!hc.getEnabledVersions().contains(hc.getNegotiatedVersion())) {
            throw new AlertException("Client does not support server chosen protocol: "
                    + hc.getNegotiatedVersion(), AlertDescription.ILLEGAL_PARAMETER);
        }
        // A null from fromIdBytes means the id bytes name no suite known here; it is reported as
        // no shared ciphers.
        CipherSuite suite = CipherSuite.fromIdBytes(serverHello.getCipherSuite());
        if (suite == null) {
            throw new AlertException("No shared ciphers", AlertDescription.ILLEGAL_PARAMETER);
        }
        // The three suite checks run in turn: the suite is known, it was offered, and it is
        // defined for the negotiated version. A known suite the client never listed fails the
        // second check with illegal_parameter.
        if (!hc.getCipherSuites().contains(suite)) {
            throw new AlertException("Cipher-suite not from sent options",
                    AlertDescription.ILLEGAL_PARAMETER);
        }
        if (!suite.supportsVersion(hc.getNegotiatedVersion())) {
            throw new AlertException("Cipher-suite not suitable for protocol version",
                    AlertDescription.ILLEGAL_PARAMETER);
        }
        hc.setCipherSuite(suite);
        // The record layer switches to the negotiated version only after every check has passed.
        recordLayer.setVersion(hc.getNegotiatedVersion());

        // The ServerHello is added before the session decision, so resumed and full handshakes
        // both cover it.
        HandshakeUtil.updateTranscript(hc, ByteBuffer.wrap(serverHello.getMessageBytes()), 0);
        hc.setServerRandom(serverHello.getRandom());

        // Called for every ServerHello, resumed or not, so a renegotiation failure aborts before
        // any session state changes.
        checkRenegotiationInfo(hc);
        boolean ems = serverHello.loadExtension(
                TlsExtensionType.EXTENDED_MASTER_SECRET.getCode()) != null;

        // The offered session is resumed when the server echoes its id.
        SSLSessionImpl offered = hc.getSession();
        // An empty echoed id never resumes. For example, offered id 0A0B with echoed 0A0B resumes,
        // while an echoed empty id starts a new session.
        boolean resumed = offered != null && serverHello.getSessionId().length > 0
                && Arrays.equals(offered.getId(), serverHello.getSessionId());
        if (resumed) {
            // A resumed session must keep the suite it was created with; suites are compared by
            // reference with !=.
            if (offered.getSuite() != suite) {
                throw new AlertException("Resumed session with another cipher suite",
                        AlertDescription.ILLEGAL_PARAMETER);
            }
            // Use of extended master secret must match in both directions: a session made with it
            // cannot resume without it, and the reverse.
            if (offered.isExtendedMasterSecret() != ems) {
                throw new AlertException("Extended master secret use differs from the resumed session",
                        AlertDescription.HANDSHAKE_FAILURE);
            }
            // For TLS 1.2 this flag marks the abbreviated handshake. Tls12ClientRecvFinishedTask
            // reads it to decide whether the client still sends ChangeCipherSpec and Finished.
            hc.setHandshakeComplete(true);
            // Truncated HMAC follows what the stored session recorded, not this ServerHello; the
            // cast passes a null state through when the session had none.
            state.setTruncatedHmac((TruncatedHmacExtension) offered
                    .getState(TlsExtensionType.TRUNCATED_HMAC));
            if (Debug.isSession()) {
                Debug.println("***Resuming session Session Id", offered.getId(), true);
            }
        } else {
            hc.setHandshakeComplete(false);
            // Checked only on the full-handshake path, so resumption still works when session
            // creation is disabled.
            if (!hc.isSessionCreationEnabled()) {
                throw new AlertException(new SSLException(
                        "Handshake cannot be completed, as new session cannot be started"),
                        AlertDescription.ILLEGAL_PARAMETER);
            }
            // The new session takes the server's session id as sent, which may be empty.
            hc.setSession(SSLSessionImpl.createSession(hc.getNegotiatedVersionCode(), suite,
                    serverHello.getSessionId(), hc.getHost(), hc.getPort()));
            hc.getSession().setExtendedMasterSecret(ems);
            // The extension is kept on the handshake state for this connection and in the session,
            // where a later resumption reads it back in the branch above.
            if (serverHello.loadExtension(
                    TlsExtensionType.TRUNCATED_HMAC.getCode()) != null) {
                state.setTruncatedHmac(new TruncatedHmacExtension());
                hc.getSession().putState(TlsExtensionType.TRUNCATED_HMAC, state.getTruncatedHmac());
            }
        }
        // Set on both paths. For a resumed session it equals the stored session's value, by the
        // check above.
        hc.setExtendedMasterSecret(ems);

        TlsMaxFragmentLengthExtension maxFragment = (TlsMaxFragmentLengthExtension) serverHello
                .loadExtension(TlsExtensionType.MAX_FRAGMENT_LENGTH.getCode());
        if (maxFragment != null) {
            // Only the write fragment size is limited here.
            recordLayer.setWriteFragmentSize(maxFragment.getMaxFragmentLength());
        }
        // The server acknowledges status_request with an empty extension.
        state.setOcspRequested(serverHello.loadExtension(
                TlsExtensionType.STATUS_REQUEST.getCode()) != null);
        HandshakeUtil.applySuiteBMode(state, hc);

        if (resumed) {
            // Resumption skips key exchange. The stored master secret feeds key derivation
            // directly, and the server's ChangeCipherSpec is expected next.
            state.setMasterSecret(offered.getMasterSecret());
            HandshakeUtil.deriveKeys(state, hc, sslContext);
            hc.setExpectedMessageType(HandshakeType.READ_CHANGE_CIPHER_MSG.getCode());
        } else if (suite.isPsk()) {
            hc.setExpectedMessageType(HandshakeType.SERVER_HELLO_DONE.getCode());
        } else {
            hc.setExpectedMessageType(HandshakeType.CERTIFICATE.getCode());
        }
    }

    /**
     * RFC 5746: the server's renegotiation_info must hold client_verify_data followed by
     * server_verify_data of the last handshake (both empty on the first one). Without it a
     * renegotiation is refused once the server had shown secure renegotiation support.
     */
    private void checkRenegotiationInfo(HandshakeContext hc) {
        // There are three cases. A present and matching extension turns secure renegotiation on,
        // and a present but wrong one fails. An absent one fails only in a renegotiation after
        // support was shown. For example, after a handshake with 12 bytes of verify data on each
        // side, the expected value is 24 bytes, the client's first.
        RenegotiationInfoExtension extension = (RenegotiationInfoExtension) serverHello
                .loadExtension(TlsExtensionType.RENEGOTIATION_INFO.getCode());
        if (extension != null) {
            // client_verify_data, then server_verify_data
            byte[] expected = ByteUtil.concat(hc.getClientVerifyData(), hc.getServerVerifyData());
            if (!Arrays.equals(extension.getData(), expected)) {
                throw new AlertException("Received renegotiation_info extension with incorrect value",
                        AlertDescription.HANDSHAKE_FAILURE);
            }
            hc.setSecureRenegotiationSupported(true);
        } else if (!hc.isInitialHandshake() && hc.isSecureRenegotiationSupported()) {
            throw new AlertException(
                    "Secure renegotiation handshake failed due to server not supplying required renegotiation_info extension",
                    AlertDescription.HANDSHAKE_FAILURE);
        }
        // Later hellos on this connection are renegotiations.
        hc.setInitialHandshake(false);
    }
}
