/*
 * Decides on the TLS 1.3 server whether the ClientHello's pre_shared_key offer can be accepted,
 * and if so switches the pending handshake to a PSK flight. It walks the client's identities in
 * order and takes the first one with a zero age, a credential known to the PskKeyManager and a
 * hash matching the negotiated cipher suite. It then verifies that identity's binder over the
 * ClientHello bytes. Acceptance stores the credential and chosen index in ServerHandshakeState,
 * drops the certificate tasks from the queue and negotiates the key exchange mode, which can also
 * drop SelectEphemeralKeyTask.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.PSKExchangeModes;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.GrowableBuffer;

import java.nio.ByteBuffer;
import java.util.List;

public class SelectPSKTask extends HandshakeAdapter {
    private final Tls13ClientHello clientHello;

    SelectPSKTask(Tls13ClientHello clientHello) {
        this.clientHello = clientHello;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Server SelectPSKTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        ServerHandshakeState state = (ServerHandshakeState) context.getHandshakeListener();
        PskKeyManager keyManager = engineState.getPskKeyManager();
        // With no PSK key manager, PSK is off and the certificate flight stays queued.
        if (keyManager == null) {
            if (Debug.isSsl()) {
                Debug.println("PSK not configured");
            }

            return; // does not use PSK
        }

        ClientPreSharedKeyExtension pskExtension = (ClientPreSharedKeyExtension)
                clientHello.loadExtension(TlsExtensionType.PRE_SHARED_KEY.getCode());

        if (pskExtension == null) {
            // Returning here leaves the queue unchanged, so the certificate-based flight runs.
            return; // client does not support PSK
        }

        List<byte[]> identities = pskExtension.getIdentities();
        List<byte[]> obfuscatedAges = pskExtension.getObfuscatedAges();
        // index moves in step with identities, and it is also the position read from the age and
        // binder lists and the value sent back in PreSharedKeyExtension.
        int index = 0;
        byte[] bytesToHash;
        // After a HelloRetryRequest the retry transcript holds the transcript saved by
        // SendHelloRetryRequestTask. The binder is then checked over that prefix plus the
        // ClientHello binder bytes.
        if (context.getRetryTranscript() != null) {
            GrowableBuffer buffer = new GrowableBuffer();
            buffer.append(ByteBuffer.wrap(context.getRetryTranscript()));
            buffer.append(ByteBuffer.wrap(clientHello.getClientHelloForBinder()));
            bytesToHash = buffer.toByteArray();
        } else {
            // Without a prior HelloRetryRequest, only the ClientHello bytes up to the binders are
            // hashed.
            bytesToHash = clientHello.getClientHelloForBinder();
        }

        boolean useSharedSecret = false;
        for (byte[] identity : identities) {
            // only identities with an obfuscated age of 0 are considered
            byte[] age = obfuscatedAges.get(index);
            if (ByteUtil.toInt(age) == 0) {
                // age is 0 ... search for PSK if available
                PskCredential credential = keyManager.findByIdentity(identity);

                // A known identity whose hash differs from the suite's hash is skipped, not
                // rejected, so a later identity can still match.
                if (credential != null && credential.getHash().equals(context.getCipherSuite().getHashAlgorithm())) {
                    // first make sure the received binder is valid
                    byte[] binder = pskExtension.getBinders().get(index);
                    // A bad binder is fatal even if a later identity could have matched; the loop
                    // does not fall through to the next entry.
                    if (!pskExtension.verifyBinder(HandshakeUtil.getJceProvider(engineState), binder, credential.getHash(), credential.getKey(), bytesToHash)) {
                        throw new AlertException("PSK-binder is invalid", AlertDescription.HANDSHAKE_FAILURE);
                    }

                    state.setPskCredential(credential);
                    if (Debug.isSsl()) {
                        Debug.println("Using PSK id " + ByteUtil.toHex(credential.getIdentity()));
                    }

                    // The loop breaks before ++index, so index still holds the accepted identity's
                    // position. With identities [X, Y], where X fails the checks and Y passes,
                    // index is 1.
                    state.setPskIndex(new PreSharedKeyExtension(index));
                    // no certificate messages are sent when a PSK is used
                    this.queue.removeOfType(SendCertificateRequestTask.class);
                    this.queue.removeOfType(Tls13ServerSendCertificatesTask.class);
                    this.queue.removeOfType(Tls13ServerSendCertificateVerifyTask.class);

                    useSharedSecret = true;
                    // The client's next message is Finished. SendCertificateRequestTask, which
                    // would otherwise set the expected message, has just been removed.
                    context.setExpectedMessageType(HandshakeType.FINISHED.getCode());
                    break;
                }
            }

            ++index;
        }

        if (useSharedSecret) {
            // if PSK mode is selected, then we need to store that too (either PSK using (EC)DHE or PSK only)
            PskKeyExchangeModesExtension modesExtension = (PskKeyExchangeModesExtension)
                    clientHello.loadExtension(TlsExtensionType.PSK_KEY_EXCHANGE_MODES.getCode());
            if (modesExtension == null) {
                // The modes extension is required only once an identity is accepted; an offer that
                // matched nothing never reaches this check.
                throw new AlertException("Missing psk_key_exchange_modes extension", AlertDescription.MISSING_EXTENSION);
            }

            // Server preference comes from the key manager when it lists modes, otherwise from the
            // library default. An empty list counts as unset.
            PSKExchangeModes[] modes = PSKExchangeModes.getDefaultPSKExchangeMode();
            if (keyManager.getExchangeModes() != null && !keyManager.getExchangeModes().isEmpty()) {
                modes = new PSKExchangeModes[keyManager.getExchangeModes().size()];
                keyManager.getExchangeModes().toArray(modes);
            }

            PSKExchangeModes mode = findCommonMode(modes, modesExtension.getModes());
            if (mode == null) {
                throw new AlertException("Unsupported PSK key exchange mode", AlertDescription.HANDSHAKE_FAILURE);
            }

            if (Debug.isSsl()) {
                Debug.println("Selected PSK key exchange mode: " + mode.getName());
            }

            state.setPskKeyExchangeModes(mode);
            // PSK_KE uses no (EC)DHE, so the key share task is removed and no ephemeral key pair
            // is generated.
            if (mode == PSKExchangeModes.PSK_KE) {
                this.queue.removeOfType(SelectEphemeralKeyTask.class);
            }
        } else {
            if (Debug.isSsl()) {
                Debug.println("No PSK available");
            }
        }
    }

    /**
     * Returns the first local mode the client also lists, or null when they share none. For
     * example, local [X, Y] with client [Y, X] yields X.
     */
    private PSKExchangeModes findCommonMode(PSKExchangeModes[] localPSKModes, List<PSKExchangeModes> clientModes) {
        for(PSKExchangeModes localMode : localPSKModes) {
            for(PSKExchangeModes clientMode : clientModes) {
                if (clientMode == localMode) {
                    return localMode;
                }
            }
        }

        return null;
    }
}
