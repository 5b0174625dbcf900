/*
 * Turns the handshake secret into the master secret, stores it in the session, wipes the handshake
 * secret and derives the connection keys from the master secret.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.SensitiveDataCleaner;

/*
 * Processes the send server hello done on the client
 *
 */
public class ProcessServerHelloDoneTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.2 Client ServerHelloDoneTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {

        ClientHandshakeState state = (ClientHandshakeState) hc.getHandshakeListener();

        // Null lets the key derivation use its default hash. For example, TLS 1.0 or a suite with
        // a 20-byte hash keeps null, while TLS 1.2 with a hash of 32 bytes or more passes the
        // suite's hash name.
        String hashName = null;

        if (HandshakeUtil.usesStrongHash(hc)) {
            hashName = hc.getCipherSuite().getHashName();
        }

        // Calculate the master secret
        if (hc.isExtendedMasterSecret()) {
            // The extended master secret is computed over the transcript so far, so the transcript
            // must not be null here.
            state.setMasterSecret(KeyDerivation.
                    deriveExtendedMasterSecret(state.getHandshakeSecret(),
                            hc.getTranscript().toByteArray(),
                            HandshakeUtil.getJceProvider(sslContext),
                            hc.getNegotiatedVersionCode(), hashName));
        } else {
                    state.setMasterSecret(KeyDerivation.deriveMasterSecret(
                            state.getHandshakeSecret(), hc.getClientRandom(),
                            hc.getServerRandom(), HandshakeUtil.getJceProvider(sslContext),
                            hc.getNegotiatedVersionCode(), hashName));
                }

        // Record the new secret
        hc.getSession().setMasterSecret(state.getMasterSecret());

        // Wipe the pre-master secret
        SensitiveDataCleaner.clear(state.getHandshakeSecret());

        // Use the new secrets to derive further key material
        HandshakeUtil.deriveKeys(state, hc, sslContext);
    }

}
