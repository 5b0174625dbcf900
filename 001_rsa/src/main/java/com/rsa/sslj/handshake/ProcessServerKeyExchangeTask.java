/*
 * Checks a received ServerKeyExchange on the client. It records the DH parameters or ECDHE curve
 * in the client state and enforces Suite B curve rules for ECDH. It then verifies the server's
 * signature over both randoms, replaces the peer public key with the key exchange key and enforces
 * a minimum DH prime size. With no ServerKeyExchange in the context, nothing happens.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.SuiteBMode.SecurityLevel;
import com.rsa.sslj.handshake.KeyExchange.KeyExchangeType;

import java.security.GeneralSecurityException;

/*
 * Processes the server key exchange
 *
 */
public class ProcessServerKeyExchangeTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.2 Client ServerKeyExchangeMessageTask";
    }

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl sslContext) {

        ClientHandshakeState state =
                (ClientHandshakeState) hc.getHandshakeListener();
        if (hc.getServerKeyExchange() != null) {
            // Only DIFFIE_HELLMAN and ECDH record parameters; other exchange types go straight to
            // the signature check.
            if (hc.getCipherSuite().getKeyExchange().
                    getExchangeType() == KeyExchangeType.DIFFIE_HELLMAN) {
                
                // Record the parameters for later key scheduling
                state.setKeyExchange(
                        ((DhServerKeyExchange) hc.getServerKeyExchange()).
                        getDhParams());
            } else if (hc.getCipherSuite().getKeyExchange().
                    getExchangeType() == KeyExchangeType.ECDH) {

                // Get the keycategory
                state.setKeyCategory(((EcdhServerKeyExchange) hc.getServerKeyExchange())
                        .getCurve());

                // Suite B needs both the offered curve and the curve of the peer key to match the
                // suite's level.
                if (state.isSuiteB())
                {
                    final SecurityLevel securityLevel =
                            hc.getSuiteBMode().getSecurityLevel();
                    // Read before the peer key is replaced with the key exchange key below.
                    final NamedCurve actualPeerKeyCurve =
                            NamedCurve.fromPublicKey(state.getPeerPublicKey());

                    if (hc.getCipherSuite().isInSuiteB128Loose())
                    {
                        // For example, level 128 with a P-256 offer and a P-256 peer key passes,
                        // while level 192 or a P-384 peer key fails with handshake_failure. A
                        // mixed level accepts both 128 and 192.
                        if (!((securityLevel == SecurityLevel.LEVEL_128
                                    || isMixedSecurityLevel(securityLevel)) &&
                                    state.getKeyCategory() ==
                                        NamedCurve.P256 &&
                                    actualPeerKeyCurve ==
                                        NamedCurve.P256))
                        {
                            throw new AlertException(
                                    "ECDH key exchange or peer certificate does " +
                                    "not comply to SuiteBMode " +
                                    SuiteBMode.SUITEB_MODE_128.toString(),
                                    AlertDescription.HANDSHAKE_FAILURE);
                        }
                    }
                    else if (hc.getCipherSuite().isInSuiteB192Loose())
                    {
                        if (!((securityLevel == SecurityLevel.LEVEL_192
                                    || isMixedSecurityLevel(securityLevel)) &&
                                    state.getKeyCategory() ==
                                        NamedCurve.P384 &&
                                    actualPeerKeyCurve ==
                                        NamedCurve.P384))
                        {
                            throw new AlertException(
                                    "ECDH key exchange or peer certificate does " +
                                    "not comply to SuiteBMode " +
                                    SuiteBMode.SUITEB_MODE_192.toString(),
                                    AlertDescription.HANDSHAKE_FAILURE);
                        }
                    }
                    else
                    {
                        // A Suite B state with a suite in neither loose set is refused.
                        throw new AlertException(
                                "ECDH key exchange does not comply to SuiteBMode" +
                                hc.getSuiteBMode().toString(),
                                AlertDescription.HANDSHAKE_FAILURE);
                    }
                }
            }

            // Validate the signature
            try {
                // The signature covers both randoms and is checked with the peer public key as it
                // stands before the replacement that follows; a false result gives a
                // bad_certificate alert.
                if (!hc.getServerKeyExchange().verifySignature(
                        state.getPeerPublicKey(), hc.getClientRandom(),
                        hc.getServerRandom())) {
                    throw new AlertException(
                            "Server signature is not valid",
                            AlertDescription.BAD_CERTIFICATE);
                }
                // From here on, the peer key is the server's ephemeral key, which
                // SendClientKeyExchangeTask uses to compute the shared secret.
                state.setPeerPublicKey(hc.getServerKeyExchange().getPublicKey());

                // Reads the DH parameters stored above; for example, a 1024-bit prime against a
                // 2048-bit minimum gives insufficient_security.
                if (hc.getCipherSuite().getKeyExchange().getExchangeType() ==
                        KeyExchangeType.DIFFIE_HELLMAN
                        && state.getKeyExchange().getPrime().bitLength() <
                                    SecurityProperties.getClientDheMinKeySize()) {
                    throw new AlertException("Ephemeral DH public key size is less than the required minimum",
                            AlertDescription.INSUFFICIENT_SECURITY);
                }

            } catch (GeneralSecurityException e) {
                // Crypto failures during verification become a handshake_failure alert that
                // carries the cause.
                throw new AlertException("Error verifying server signature", e,
                        AlertDescription.HANDSHAKE_FAILURE);
            }
        }
    }

    /**
     * Either ordering of the combined 128 and 192 level counts as mixed.
     */
    private static boolean isMixedSecurityLevel(SecurityLevel securityLevel) {
        return securityLevel == SecurityLevel.LEVEL_128_AND_192 ||
                securityLevel == SecurityLevel.LEVEL_192_AND_128;
    }
}
