/*
 * Handles a TLS 1.2 ClientHello on the server side by either resuming a cached session or running
 * a full handshake. Resumption sends ServerHello and reuses the session's master secret to derive
 * keys. It then sends ChangeCipherSpec and the server Finished at once. A full handshake first
 * reads groups, signature schemes and extensions into the ClientHelloContext listener. It then
 * runs the SNI, cipher suite and certificate status tasks, creates a session, and sends
 * ServerHello, Certificate, ServerKeyExchange, an optional CertificateRequest and ServerHelloDone
 * in that order. Steps share state only through HandshakeContext and its listener, and
 * setExpectedMessageType tells the caller which client message must come next.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.Assurance;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.SuiteBChecks;
import com.rsa.sslj.handshake.KeyExchange.KeyExchangeType;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ProcessClientHelloTask extends HandshakeAdapter {

    private final ClientHello clientHello;

    public ProcessClientHelloTask(ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.2 Server ProcessClientHelloTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        // The listener must be a ClientHelloContext, or this cast throws ClassCastException.
        ClientHelloContext ctx = (ClientHelloContext) context.getHandshakeListener();
        // If the client is attempting to resume a session, the session id will be
        // non-null
        List<CipherSuite> clientSuites = clientHello.getCipherSuites();
        byte[] sessionId = clientHello.getSessionId();
        // The client random is stored before any branch because both master secret derivation and
        // the ServerKeyExchange signature read it from the context.
        context.setClientRandom(clientHello.getRandom());
        // False marks a full handshake. Only the resumption branch sets it true, and
        // populateExtensions and RecvFinishedTask both branch on this flag.
        context.setHandshakeComplete(false);
        // A full handshake is taken when there is no session id, or no host or port to look a
        // session up by. It is refused with alert 47 unless isSessionCreationEnabled() is set.
        if (sessionId == null || context.getHost() == null || context.getPort() == -1) {
            if (!context.isSessionCreationEnabled()) {
                throw new AlertException(new SSLException("Handshake cannot be completed, as new session cannot be started"),
                        AlertDescription.ILLEGAL_PARAMETER);
            }
            // Save client parameters for sending the ServerHello message
            negotiateParameters(context, clientHello);
        } else {
            // If the client properly specifies the session id that we sent them, they want
            // to resume the session.
            SSLSessionImpl session = (SSLSessionImpl) sslContext.engineGetServerSessionContext().getSession(sessionId);
            // Resumption needs a cached session with the same id byte for byte that is still valid
            // and agrees with matchesSession. Any mismatch falls back to a full handshake under
            // the same isSessionCreationEnabled() rule.
            if (session == null || !Arrays.equals(session.getId(), sessionId) || !session.isValid()
                    || !matchesSession(session, context.getNegotiatedVersion(), context.isNeedClientAuth(),
                            clientSuites, context.getCipherSuites(),
                            (ServerNameExtension) clientHello.loadExtension(TlsExtensionType.SERVER_NAME.getCode()))) {
                if (!context.isSessionCreationEnabled()) {
                    throw new AlertException(new SSLException("Handshake cannot be completed, as new session cannot be started"),
                            AlertDescription.ILLEGAL_PARAMETER);
                }
                // Save client parameters for sending the ServerHello message
                negotiateParameters(context, clientHello);
            } else {
                context.setSession(session);
                // On resumption the suite is taken from the cached session rather than negotiated
                // again, and matchesSession has already checked that both sides still enable it.
                context.setCipherSuite(context.getSession().getSuite());
                context.setHandshakeComplete(true);
                // The session's flag was written from isExtendedMasterSecret when it was created,
                // so this restores it for the extension check that follows.
                context.setExtendedMasterSecret(session.isExtendedMasterSecret());
                checkResumptionExtensions(ctx, context, clientHello);
                if (Debug.isSession()) {
                    Debug.println("***Existing session Session Id", context.getSession().getId(), true);
                    Debug.println("Protocol: " + context.getNegotiatedVersion().toString());
                    Debug.println("Cipher Suite: " + context.getCipherSuite().getName());
                }
                if (context.getCipherSuite() == null) {
                    throw new AlertException("No shared ciphers for protocol", AlertDescription.ILLEGAL_PARAMETER);
                }
                // The ServerHello carries the cached session's id, which is what tells the client
                // the session is being resumed.
                sendServerHello(context, layer,
                        generateRandom(sslContext.getSecureRandom(),
                                context.getEnabledVersions().contains(ProtocolVersion.TLS_1_3)),
                        clientHello);
                // No key exchange happens on resumption, so the session's stored master secret is
                // reused, and deriveKeys needs it in ctx before it runs.
                ctx.setMasterSecret(context.getSession().getMasterSecret());
                HandshakeUtil.deriveKeys(ctx, context, sslContext);
                // The max fragment length restored by checkResumptionExtensions applies to writes
                // straight away.
                if (ctx.getMaxFragmentLength() != null) {
                    layer.setWriteFragmentSize(ctx.getMaxFragmentLength().getMaxFragmentLength());
                }
                // In an abbreviated handshake the server sends ChangeCipherSpec and Finished
                // first, so the next thing expected is the client's ChangeCipherSpec.
                // RecvFinishedTask then skips its own send because isHandshakeComplete is true.
                HandshakeUtil.sendChangeCipherSpec(ctx, context, layer);
                context.setExpectedMessageType(HandshakeType.READ_CHANGE_CIPHER_MSG.getCode());
                context.setHandshaking(true);
                TaskEngine.runTask(new ServerSendFinishedTask(), context, layer, sslContext);
                // Returning here skips session creation and the full-handshake flight below.
                return;
            }
        }
        // When TLS 1.3 is enabled, the downgrade sentinel goes into this random because this path
        // negotiates TLS 1.2 only.
        byte[] server_random = generateRandom(sslContext.getSecureRandom(),
                context.getEnabledVersions().contains(ProtocolVersion.TLS_1_3));
        // getServerNames is filled by negotiateParameters from the client's SNI names,
        // and SNI matching runs only when it was filled.
        if (context.getServerNames() != null)
            TaskEngine.runTask(new ServerMatchSniTask(), context, layer, sslContext);
        // Cipher suite selection runs after SNI matching and before session creation, because
        // createSession and every later step read getCipherSuite.
        TaskEngine.runTask(new SelectCipherSuiteTask(clientHello), context, layer, sslContext);
        // This must run before sendServerHello, since populateExtensions adds status_request only
        // once the OCSP staple is set.
        TaskEngine.runTask(new CertificateStatusTask(clientHello), context, layer, sslContext);
        // The session gets its own array. The random sent in ServerHello and the one held by the
        // session are separate objects, so changing one leaves the other intact.
        byte[] server_random_copy = server_random.clone();
        // Create a new session for this connection

        context.setSession(SSLSessionImpl.createSession(context.getNegotiatedVersionCode(),
                context.getCipherSuite(), server_random_copy, context.getHost(), context.getPort()));
        // This stores isExtendedMasterSecret in the session so a later resumption can restore it.
        context.getSession().setExtendedMasterSecret(context.isExtendedMasterSecret());
        HandshakeUtil.applySuiteBMode(ctx, context);
        // Extension state is stored in the session so that a later resumption can restore it in
        // checkResumptionExtensions and test it in matchesSession.
        if (ctx.getTruncatedHmac() != null) {
            context.getSession().putState(TlsExtensionType.TRUNCATED_HMAC, ctx.getTruncatedHmac());
        }
        if (ctx.getMaxFragmentLength() != null) {
            context.getSession().putState(TlsExtensionType.MAX_FRAGMENT_LENGTH, ctx.getMaxFragmentLength());
            layer.setWriteFragmentSize(ctx.getMaxFragmentLength().getMaxFragmentLength());
        }
        // The client's SNI extension is kept so that matchesSession can compare server names on a
        // later resumption.
        if (context.getServerNames() != null) {
            context.getSession().putState(TlsExtensionType.SERVER_NAME,
                    clientHello.loadExtension(TlsExtensionType.SERVER_NAME.getCode()));
        }
        // From here on getServerRandom is set, which the ServerKeyExchange needs.
        sendServerHello(context, layer, server_random, clientHello);
        
        // PSK suites send no Certificate message, because the pre-shared key takes the place of
        // the server certificate.
        if (!context.getCipherSuite().isPsk()) {
            sendCertificate(context, layer);
            TaskEngine.runTask(new ServerCertificateStatusTask(), context, layer, sslContext);
        }
        // A ServerKeyExchange is sent only for non-PSK suites for which hasServerKeyExchange holds.
        if (context.getCipherSuite().getKeyExchange().getExchangeType() != KeyExchangeType.PSK
                && ServerKeyExchange.hasServerKeyExchange(context.getCipherSuite())) {
            // This runs after sendServerHello because the signed parameters cover both the client
            // random and the server random.
            createServerKeyExchange(context, sslContext, layer);
        }
        context.setHandshaking(true);
        // needsClientCertificate may throw instead of returning. When it returns true, the
        // client's Certificate must arrive before its ClientKeyExchange.
        if (needsClientCertificate(context, sslContext)) {
            sendCertificateRequest(context, sslContext, layer);
            context.setExpectedMessageType(HandshakeType.CERTIFICATE.getCode());
        } else {
            context.setExpectedMessageType(HandshakeType.CLIENT_KEY_EXCHANGE.getCode());
        }
        // ServerHelloDone ends the server flight, after which control waits for the client message
        // set just above.
        HandshakeUtil.sendHandshake(new ServerHelloDone(), context, layer);
    }

    /**
     * Restores truncated HMAC and max fragment length from the session. The client's extended
     * master secret extension must be present when isExtendedMasterSecret is true, and absent otherwise unless
     * the property disables extended master secret. A mismatch either way is alert 40.
     */
    private static void checkResumptionExtensions(ClientHelloContext ctx, HandshakeContext h_context,
            ClientHello clientHello) {
        // These restored values feed the write fragment size set in execute and the truncated-HMAC
        // flag that RecvChangeCipherSpecTask passes to setReadCipher.
        ctx.setTruncatedHmac((TruncatedHmacExtension) h_context.getSession()
                .getState(TlsExtensionType.TRUNCATED_HMAC));
        ctx.setMaxFragmentLength((TlsMaxFragmentLengthExtension) h_context.getSession()
                .getState(TlsExtensionType.MAX_FRAGMENT_LENGTH));
        if (h_context.isExtendedMasterSecret()) {
            if (clientHello.loadExtension(
                    TlsExtensionType.EXTENDED_MASTER_SECRET.getCode()) == null) {
                throw new AlertException(
                        "Extended Master Secret extension sent in original handshake but not in resumption request",
                        AlertDescription.HANDSHAKE_FAILURE);
            } else {
                if (Debug.isSession()) {
                    Debug.println("Using extended_master_secret for session resumption.");
                }
            }
        } else {
            // A client that adds the extension only on resumption is refused only while the
            // property enables extended master secret. With it disabled, the legacy resumption
            // goes ahead.
            if (clientHello.loadExtension(
                    TlsExtensionType.EXTENDED_MASTER_SECRET.getCode()) != null
                    && SecurityProperties.isUseExtendedMasterSecret()) {
                throw new AlertException(
                        "Extended Master Secret extension not sent in original handshake but is in resumption request",
                        AlertDescription.HANDSHAKE_FAILURE);
            } else {
                if (Debug.isSession()) {
                    Debug.println("Not using extended_master_secret, using legacy insecure resumption.");
                }
            }
        }

    }

    // inspect the client hello, and choose the parameters for this handshake
    private static void negotiateParameters(HandshakeContext context, ClientHello clientHello) {
        ClientHelloContext ctx = (ClientHelloContext) context.getHandshakeListener();

        // The supported_groups extension is read as a SuiteBGroupsExtension, which exposes both
        // its curves and its other named groups.
        final SuiteBGroupsExtension supportedGroups = (SuiteBGroupsExtension) clientHello
                .loadExtension(TlsExtensionType.SUPPORTED_GROUPS.getCode());
        
        final SuiteBMode.SecurityLevel level = context.getSuiteBMode().getSecurityLevel();
        // Suite B narrowing below applies only under STRICT enforcement. Looser levels keep the
        // client's list as filtered.
        final boolean userEnabled = context.getSuiteBMode().getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT;
        if (supportedGroups != null) {
            // This intersects the client's curves with the provider-enabled ones and keeps the
            // client's order. For example, a client offering P384 then P256 against a provider
            // with only P256 enabled leaves the list as [P256].
            final List<NamedCurve> curves = new ArrayList<NamedCurve>();
            final List<NamedCurve> providerCurves = Arrays.asList(EnabledNamedCurves.getCurves());
            for (final NamedCurve curve : supportedGroups.getCurves()) {
                if (providerCurves.contains(curve)) {
                    curves.add(curve);
                }
            }
            final List<NamedGroup> groups = new ArrayList<NamedGroup>();
            final List<NamedGroup> providerGroups = Arrays.asList(EnabledNamedGroups.getGroups());
            for (final NamedGroup group : supportedGroups.getGroups()) {
                if (providerGroups.contains(group)) {
                    groups.add(group);
                }
            }
            // Only a hello in which neither curves nor groups overlap with the provider is
            // refused. The groups list serves only this test and is not stored.
            if (curves.isEmpty() && groups.isEmpty()) {
                throw new AlertException("Empty list of named curves.", AlertDescription.ILLEGAL_PARAMETER);
            }
            ctx.setNamedGroups(curves);
            if (isSuiteB(context) && userEnabled) {
                NamedCurve c384 = NamedCurve.P384;
                NamedCurve c256 = NamedCurve.P256;
                // LEVEL_192 narrows to P384 alone and LEVEL_128 to P256 alone, and each fails with
                // alert 40 if the client did not offer that curve.
                if (level == SuiteBMode.SecurityLevel.LEVEL_192) {
                    if (!ctx.getNamedGroups().contains(c384)) {
                        throw new AlertException("Required curve secp384r1 not supported by the client",
                                AlertDescription.HANDSHAKE_FAILURE);
                    } else {
                        ctx.setNamedGroups(SECP384R1_LIST);
                    }
                } else if (level == SuiteBMode.SecurityLevel.LEVEL_128) {
                    if (!ctx.getNamedGroups().contains(c256)) {
                        throw new AlertException("Required curve secp256r1 not supported by the client",
                                AlertDescription.HANDSHAKE_FAILURE);
                    } else {
                        ctx.setNamedGroups(SECP256R1_LIST);
                    }
                } else {
                    // Any other level keeps only P256 and P384 from the client's list, in the
                    // client's order, and fails if neither is left.
                    ctx.getNamedGroups().retainAll(SUITE_B_CURVES);
                    if (ctx.getNamedGroups().isEmpty()) {
                        throw new AlertException(
                                "Required curves secp384r1 and secp256r1 not supported by the client",
                                AlertDescription.HANDSHAKE_FAILURE);
                    }
                }
            }

        } else {
            // With no supported_groups extension, strict Suite B assumes the curves its level
            // needs. Every other case falls back to the full NamedCurve list.
            if (isSuiteB(context) && userEnabled) {
                if (level == SuiteBMode.SecurityLevel.LEVEL_192) {
                    ctx.setNamedGroups(SECP384R1_LIST);
                } else if (level == SuiteBMode.SecurityLevel.LEVEL_128) {
                    ctx.setNamedGroups(SECP256R1_LIST);
                } else {
                        ctx.setNamedGroups(SUITE_B_CURVES);
                }    
            } else {
                ctx.setNamedGroups(NamedCurve.list());
            }
        }

        // Truncated HMAC is taken from the hello only when the server property enables it.
        // Otherwise ctx keeps whatever it already held.
        if (SecurityProperties.isServerTruncatedHmacEnabled()) {
            ctx.setTruncatedHmac((TruncatedHmacExtension) clientHello
                    .loadExtension(TlsExtensionType.TRUNCATED_HMAC.getCode()));
        }

        /*
         * If we receive an extended master secret extension, we should also acknowledge
         * it.
         */
        if (clientHello.loadExtension(TlsExtensionType.EXTENDED_MASTER_SECRET.getCode()) == null) {
            // This method only ever clears isExtendedMasterSecret. It keeps its prior value when the client
            // sends the extension and the property allows it.
            context.setExtendedMasterSecret(false);
            if (Debug.isSession()) {
                Debug.println("Extended Master Secret not supported by client, disable EMS");
            }
        } else {
            if (!SecurityProperties.isUseExtendedMasterSecret()) {
                context.setExtendedMasterSecret(false);
                if (Debug.isSession()) {
                    Debug.println("Extended Master Secret disabled by jdk.tls.useExtendedMasterSecret, disable EMS");
                }
            } else {
                if (Debug.isSession()) {
                    Debug.println("Extended Master Secret supported by client, use EMS");
                }
            }
        }

        // This is null when the client did not ask for it, and later code treats null as not
        // negotiated.
        ctx.setMaxFragmentLength((TlsMaxFragmentLengthExtension) clientHello
                .loadExtension(TlsExtensionType.MAX_FRAGMENT_LENGTH.getCode()));

        List<SignatureScheme> signatureSchemas = null;
        SignatureAlgorithmsExtension sigAlg = (SignatureAlgorithmsExtension) clientHello
                .loadExtension(TlsExtensionType.SIGNATURE_ALGORITHMS.getCode());
        // The array is wrapped as a fixed-size list that keeps the client's order of preference.
        if (sigAlg != null) {
            signatureSchemas = Arrays.asList(sigAlg.getAlgorithms());
        }
        // null --> not received
        if (isSuiteB(context) && signatureSchemas != null && userEnabled) {
            // At LEVEL_128, ECDSA_SHA256 is required and comes first, and ECDSA_SHA384 is added
            // after it if the client also offered it.
            if (level == SuiteBMode.SecurityLevel.LEVEL_128) {
                // in strict mode we need to make sure our signature schemes
                // match ecdsa whitelists
                if (!signatureSchemas.contains(SignatureScheme.ECDSA_SHA256)) {
                    throw new AlertException("Required SignatureHashAlgorithm ECDSA_SHA256 not available",
                            AlertDescription.HANDSHAKE_FAILURE);
                }
                ctx.setSignatureAlgorithms(new ArrayList<SignatureScheme>());
                ctx.getSignatureAlgorithms().add(SignatureScheme.ECDSA_SHA256);
                if (signatureSchemas.contains(SignatureScheme.ECDSA_SHA384)) {
                    ctx.getSignatureAlgorithms().add(SignatureScheme.ECDSA_SHA384);
                }
            } else if (level == SuiteBMode.SecurityLevel.LEVEL_192) {
                // At LEVEL_192 only ECDSA_SHA384 is accepted, so the list becomes immutable with
                // that single entry.
                if (!signatureSchemas.contains(SignatureScheme.ECDSA_SHA384)) {
                    throw new AlertException("Required SignatureHashAlgorithm ECDSA_SHA384 not available",
                            AlertDescription.HANDSHAKE_FAILURE);
                }
                ctx.setSignatureAlgorithms(Collections.singletonList(SignatureScheme.ECDSA_SHA384));
            } else {
                // At other strict levels the list keeps whichever of ECDSA_SHA256 and ECDSA_SHA384
                // the client offered, in that fixed order, and fails with alert 40 if it offered
                // neither.
                ctx.setSignatureAlgorithms(new ArrayList<SignatureScheme>());
                if (signatureSchemas.contains(SignatureScheme.ECDSA_SHA256)) {
                    ctx.getSignatureAlgorithms().add(SignatureScheme.ECDSA_SHA256);
                }
                if (signatureSchemas.contains(SignatureScheme.ECDSA_SHA384)) {
                    ctx.getSignatureAlgorithms().add(SignatureScheme.ECDSA_SHA384);
                }
                if (ctx.getSignatureAlgorithms().isEmpty()) {
                    throw new AlertException("Required SignatureHashAlgorithm ECDSA_SHA256 or ECDSA_SHA384 not available",
                            AlertDescription.HANDSHAKE_FAILURE);
                }
            }
        } else if (signatureSchemas != null) { // signature algorithms were received
            ctx.setSignatureAlgorithms(signatureSchemas);
        } else {
            // When the client sent no signature_algorithms, every scheme available for TLS 1.2 is
            // allowed.
            ctx.setSignatureAlgorithms(Arrays.asList(SignatureScheme.getAvailable(ProtocolVersion.TLS_1_2)));
        }

        // Server names are recorded only when SNI is enabled and the client sent the extension. A
        // non-null getServerNames then triggers ServerMatchSniTask in execute.
        if (SecurityProperties.isServerServerNameIndicationEnabled()) {
            ServerNameExtension sni = (ServerNameExtension) clientHello
                    .loadExtension(TlsExtensionType.SERVER_NAME.getCode());
            if (sni != null) {
                context.setServerNames(sni.getServerNames());
            }
        }
    }

    /**
     * Returns true only if the protocol version matches and the suite is in both the client's list
     * and the enabled list. Truncated HMAC, if stored, must still be enabled. When SNI is enabled,
     * both hellos must name the same servers or both name none.
     */
    private static boolean matchesSession(
            SSLSessionImpl session, ProtocolVersion protocolVersion, boolean extendedMasterSecret,
            List<CipherSuite> suites, List<CipherSuite> sessionSuites, ServerNameExtension sni) {
        if (!protocolVersion.equals(session.getProtocolVersion())) {
            return false;
        }
        // When the boolean is true, a session with no verified peer is rejected. execute passes
        // isNeedClientAuth here.
        if (extendedMasterSecret) {
            try {
                session.getPeerPrincipal();
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
        }
        // The cached suite must be both offered by the client and still enabled on this side,
        // because resumption reuses it without negotiation.
        if (!suites.contains(session.getSuite()) || !sessionSuites.contains(session.getSuite())) {
            return false;
        }
        if (session.getState(TlsExtensionType.TRUNCATED_HMAC) != null) {
            if (!SecurityProperties.isServerTruncatedHmacEnabled()) {
                return false;
            }
        }

        if (SecurityProperties.isServerServerNameIndicationEnabled()) {
            ServerNameExtension otherSni = (ServerNameExtension) session
                    .getState(TlsExtensionType.SERVER_NAME);
            // A server_name present in only one of the two hellos fails the match. For example, a
            // session created for one host is not resumed by a hello without SNI.
            if ((otherSni == null && sni != null) || (otherSni != null && sni == null)) {
                return false;
            }
            // Server name lists are compared with List.equals, so both content and order must
            // match.
            if (otherSni != null && !otherSni.getServerNames().equals(sni.getServerNames())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSuiteB(HandshakeContext context) {
        return SuiteBChecks.isSuiteBEnabled(context.getSuiteBMode());
    }

    /**
     * The version is applied to the record layer before the ServerHello goes out, so that the
     * message is framed with the negotiated version.
     */
    private static void sendServerHello(HandshakeContext context, RecordLayer layer, byte[] random,
            ClientHello clientHello) {
        layer.setVersion(context.getNegotiatedVersion());
        populateExtensions(context, clientHello);
        ServerHello serverHello = new ServerHello(context.getNegotiatedVersionCode(), context.getSession().getId(),
                context.getCipherSuite().getIdBytes(), context.getSortedEntries(), random);
        HandshakeUtil.sendHandshake(serverHello, context, layer);

        // for easy reference
        context.setServerRandom(serverHello.getRandom());
    }

    /**
     * This rebuilds the ServerHello extension list from scratch on each call. On resumption,
     * isHandshakeComplete is already true, so only renegotiation_info and extended_master_secret
     * can be added.
     */
    private static void populateExtensions(HandshakeContext context, ClientHello clientHello) {
        ClientHelloContext ctx = (ClientHelloContext) context.getHandshakeListener();
        context.getSortedEntries().clear();
        if (!context.isHandshakeComplete()) {
            TlsExtension extension = clientHello
                    .loadExtension(TlsExtensionType.EC_POINT_FORMATS.getCode());
            if (context.getCipherSuite().requiresEms() && extension != null) {
                context.addEntry(extension);
            }
            if (ctx.getTruncatedHmac() != null) {
                context.addEntry(ctx.getTruncatedHmac());
            }
            if (ctx.getMaxFragmentLength() != null) {
                context.addEntry(ctx.getMaxFragmentLength());
            }
            
            // An empty status_request entry is echoed only when an OCSP staple was found, which
            // signals that a CertificateStatus message will follow.
            if (ctx.getOcspStaple() != null) {
                context.addEntry(new CertificateStatusRequestExtension(ProtocolVersion.TLS_1_2));
            }
            // The SNI task gets no record layer or SSL context and works only on the context's
            // extension entries.
            TaskEngine.runTask(new ServerSniExtensionTask(ProtocolVersion.TLS_1_2), context, null, null);
            
        }
        if (context.isSecureRenegotiationSupported()) {
            // renegotiation_info carries client_verify_data, then server_verify_data
            byte[] verifyHashes = new byte[context.getClientVerifyData().length
                    + context.getServerVerifyData().length];
            // For example, with 12-byte verify data on each side, the extension carries 24 bytes,
            // with the client's half first.
            System.arraycopy(context.getClientVerifyData(), 0, verifyHashes, 0,
                    context.getClientVerifyData().length);
            System.arraycopy(context.getServerVerifyData(), 0, verifyHashes, context.getClientVerifyData().length,
                    context.getServerVerifyData().length);
            context.addEntry(new RenegotiationInfoExtension(verifyHashes));
        }
        // The acknowledgement follows isExtendedMasterSecret, which negotiateParameters clears
        // when the client did not offer the extension or the property disables it.
        if (context.isExtendedMasterSecret()) {
            context.addEntry(new ExtendedMasterSecretExtension());
        }

    }

    /**
     * A missing or empty chain is alert 47 before anything is sent.
     */
    private static void sendCertificate(HandshakeContext context, RecordLayer layer) {
        if (context.getCredential().getCertificateChain() == null
                || context.getCredential().getCertificateChain().length == 0) {
            throw new AlertException("No server certificate setup",
                    AlertDescription.ILLEGAL_PARAMETER);
        }
        HandshakeUtil.sendHandshake(
                new CertificateMessage(context.getCredential().getCertificateChain()),
                context, layer);
        // The chain is recorded in the session only after the Certificate message was sent, so
        // that the session reports the certificates actually used.
        context.getSession().setLocalCertificates(context.getCredential().getCertificateChain());
    }

    private static NamedCurve selectKeyExchangeCurve(HandshakeContext context) {
        NamedCurve curve;
        ClientHelloContext ctx = (ClientHelloContext) context.getHandshakeListener();
        // Without Suite B, P256 is preferred for 128-level suites and P384 for 192-level suites,
        // provided the client offered them. Otherwise the client's first group is used.
        if (!SuiteBChecks.isSuiteBEnabled(context.getSuiteBMode())) {
            if (context.getCipherSuite().isInSuiteB128Loose()
                    && ctx.getNamedGroups().contains(NamedCurve.P256)) {
                curve = NamedCurve.P256;
            } else if (context.getCipherSuite().isInSuiteB192Loose()
                    && ctx.getNamedGroups().contains(NamedCurve.P384)) {
                curve = NamedCurve.P384;
            } else {
                curve = ctx.getNamedGroups().get(0);
            }
        } else {
            // isSuiteBCompliant is set by SelectCipherSuiteTask.onSelected. A compliant 128-level
            // suite gets P256 and any other compliant suite gets P384, whatever the client listed.
            if (ctx.isSuiteBCompliant()) {
                if (context.getCipherSuite().isInSuiteB128Loose()) {
                    curve = NamedCurve.P256;
                } else {
                    curve = NamedCurve.P384;
                }
            } else {
                curve = ctx.getNamedGroups().get(0);
            }
        }
        if (Debug.isSession()) {
            Debug.println("Named Curve = " + curve.getCurveName());
        }
        return curve;
    }

    /**
     * PSK suites raise alert 40 when either flag asks for a client certificate. With no accepted
     * issuers, the request is still sent if the null-issuer property allows. Otherwise
     * isNeedClientAuth gives alert 47 and the other flag returns false.
     */
    private static boolean needsClientCertificate(HandshakeContext context, SSLContextImpl sslContext) {
        if ((context.isNeedClientAuth()) || context.isWantClientAuth()) {
            if (context.getCipherSuite().isPsk()) {
                throw new AlertException("Client authentication requested for anonymous cipher suite",
                        AlertDescription.HANDSHAKE_FAILURE);
            }
            if (!sslContext.hasNoAcceptedIssuers()) {
                return true;
            } else if (SecurityProperties.isServerAllowNullTrustIssuer()) {
                return true;
            } else if (context.isNeedClientAuth()) {
                throw new AlertException("Client authentication required but no trust anchors supplied",
                        AlertDescription.ILLEGAL_PARAMETER);
            }
        }
        return false;
    }

    /**
     * The key exchange parameters are built from the server random already set by sendServerHello
     * and are signed with the scheme chosen by SelectCipherSuiteTask.
     */
    private static void createServerKeyExchange(HandshakeContext context, SSLContextImpl sslContext, RecordLayer layer) {
        try {
            ServerKeyExchange kex;
            ClientHelloContext ctx = (ClientHelloContext) context.getHandshakeListener();
            SecureRandom random = sslContext.getSecureRandom();
            if (context.getCipherSuite().getKeyExchange().getExchangeType() == KeyExchangeType.DIFFIE_HELLMAN) {
                kex = new DhServerKeyExchange(random, context.getPremasterSecret(), context.getClientRandom(), context.getCipherSuite(),
                        context.getServerRandom(), context.getPrivateKey(),
                        context.getSignatureScheme(), HandshakeUtil.getJceProvider(sslContext), context.getNegotiatedVersion(),
                        sslContext.getAlgorithmParameterSpecs());
                // The DH parameters are kept so that RecvClientKeyExchangeTask can compute the
                // premaster secret from the client's public value.
                ctx.setDhParams(((DhServerKeyExchange) kex)
                        .getDhParams());
            } else if (context.getCipherSuite().getKeyExchange().getExchangeType() == KeyExchangeType.ECDH) {
                // The curve is stored before building the message because
                // RecvClientKeyExchangeTask later uses it with the saved EC private key.
                ctx.setKeyExchangeCurve((selectKeyExchangeCurve(context)));
                kex = new EcdhServerKeyExchange(ctx.getKeyExchangeCurve(), random,
                        context.getPremasterSecret(), context.getClientRandom(), context.getServerRandom(),
                        context.getPrivateKey(), context.getSignatureScheme(), HandshakeUtil.getJceProvider(sslContext),
                        sslContext.getAlgorithmParameterSpecs());
                // The ephemeral private key is kept so that the client's point can be combined
                // with it when ClientKeyExchange arrives.
                ctx.setEcPrivateKey(((EcdhServerKeyExchange) kex).getKeyPair().getPrivate());
            } else {
                throw new AlertException("Unknown/unsupported key exchange algorithm", AlertDescription.HANDSHAKE_FAILURE);
            }
            HandshakeUtil.sendHandshake(kex, context, layer);
            // After sending, the context's private key is replaced by the key-exchange key. It is
            // then checked when SecurityProperties asks for private key validation.
            context.setPrivateKey(kex.getPrivateKey());
            checkPrivateKey(context.getPrivateKey());
        } catch (GeneralSecurityException e) {
            throw new AlertException("Error while creating server key for exchange.", e,
                    AlertDescription.HANDSHAKE_FAILURE);
        }
    }

    /**
     * An invalid key and an InvalidKeyException both become the same EngineRuntimeException.
     */
    private static void checkPrivateKey(PrivateKey key) {
        if (SecurityProperties.isValidatePrivateKey()) {
            try {
                if (!Assurance.isValidPrivateKey(key)) {
                    throw new EngineRuntimeException(PRIVATE_KEY_ERROR);
                }
            } catch (InvalidKeyException e) {
                throw new EngineRuntimeException(PRIVATE_KEY_ERROR);
            }
        }
    }

    /**
     * The request lists every SignatureType code and every TLS 1.2 signature scheme. Its CA names
     * come from the context's accepted issuers.
     */
    private static void sendCertificateRequest(HandshakeContext context, SSLContextImpl sslContext, RecordLayer layer) {
        X509Certificate[] trustedCas = sslContext.getAcceptedIssuers();

        byte[] clientCertTypes = SignatureType.getCodes();
        SignatureScheme[] sigAlgs = SignatureScheme
                .getAvailable(ProtocolVersion.TLS_1_2);
        HandshakeUtil.sendHandshake(
                new CertificateRequestMessage(clientCertTypes, trustedCas, sigAlgs),
                context, layer);
    }

    // when requested, the marker is written into the last bytes of the server random
    private byte[] generateRandom(SecureRandom rand, boolean canaryHackTls13) {
    	byte[] rand_array = HelloMessage.generateRandom(rand);
    	// Both callers set the flag when the enabled versions include TLS 1.3. The sentinel's
    	// length decides where it starts, so the leading bytes stay random.
    	if (canaryHackTls13) { System.arraycopy(ByteUtil.getDowngradeSentinel(), 0, rand_array, rand_array.length - ByteUtil.getDowngradeSentinel().length, ByteUtil.getDowngradeSentinel().length);}
    	return rand_array; 
    }
    private static final String PRIVATE_KEY_ERROR = "Private key validity check failed";
    /**
     * These are immutable singleton lists, used to replace the client's group list when strict
     * Suite B needs exactly one curve.
     */
    private static final List<NamedCurve> SECP384R1_LIST = Collections
            .singletonList(NamedCurve.P384);
    private static final List<NamedCurve> SECP256R1_LIST = Collections
            .singletonList(NamedCurve.P256);
   
    /**
     * A fixed-size list in P256 then P384 order, used both as the retainAll filter and as the
     * default strict group list.
     */
    private static final List<NamedCurve> SUITE_B_CURVES  = Arrays.asList(NamedCurve.P256,NamedCurve.P384);
}
