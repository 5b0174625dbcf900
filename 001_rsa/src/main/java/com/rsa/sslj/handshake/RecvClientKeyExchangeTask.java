/*
 * Turns the client's ClientKeyExchange into the premaster secret, using the method that matches
 * the negotiated suite's key exchange type. It then derives the master secret, stores it in the
 * session, wipes the premaster and derives the traffic keys. For this to work,
 * ProcessClientHelloTask must have left the state this class reads: the DH parameters, the EC
 * private key and curve, or the server private key. A null message does nothing.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ECKeyUtils;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;
import com.rsa.sslj.handshake.KeyExchange.KeyExchangeType;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public class RecvClientKeyExchangeTask extends HandshakeAdapter {

    RecvClientKeyExchangeTask(ClientKeyExchange kex) {
        keyExchange = kex;
    }

    @Override
    public String getName() {
        return "TLS 1.2 Server RecvClientKeyExchangeTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        ClientHelloContext ctx = (ClientHelloContext) context.getHandshakeListener();
        if (keyExchange != null) {
            // Types other than RSA, DH, ECDH and PSK leave the premaster untouched before
            // derivation.
            if (context.getCipherSuite().getKeyExchange().getExchangeType() == KeyExchangeType.RSA) {
                RsaClientKeyExchange rsa = (RsaClientKeyExchange) keyExchange;
                // decrypt pre master secret from the client key exchange
                rsa.decryptPremaster(context.getPrivateKey(), sslContext.getSecureRandom());
                ctx.setPremasterSecret(rsa.getPremasterSecret());
            } else if (context
                    .getCipherSuite().getKeyExchange().getExchangeType() == KeyExchangeType.DIFFIE_HELLMAN) {
                // encoding 0: the client public value is implicit (taken from its certificate)
                if (keyExchange.getPublicValueEncoding() != 0) {
                    DhClientKeyExchange key_exchange = (DhClientKeyExchange) keyExchange;
                    // With no stored DH parameters, the premaster is left as it was.
                    if (ctx.getDhParams() != null) {
                        ctx.setPremasterSecret(key_exchange.computeSecret(ctx.getDhParams()));
                    }
                } else {
                    // In the implicit case, static DH uses the public key from the client
                    // certificate with the server's private key.
                    if (ctx.getPeerPublicKey() == null) {
                        throw new AlertException("Client public key not received when expected",
                                AlertDescription.HANDSHAKE_FAILURE);
                    }
                    ctx.setPremasterSecret(DhKeyAgreement.agree(
                            (DHPrivateKey) context.getPrivateKey(), (DHPublicKey) ctx.getPeerPublicKey(), HandshakeUtil.getJceProvider(sslContext)));
                }

                // This advance happens only in the DH branch.
                HandshakeUtil.advanceHandshakeSecret(ctx);

            } else if (context
                    .getCipherSuite().getKeyExchange().getExchangeType() == KeyExchangeType.ECDH) {
                if (keyExchange.getPublicValueEncoding() != 0) {
                    // The EC private key and curve come from the server's ECDH ServerKeyExchange.
                    // Without that key, the premaster is left as it was.
                    if (ctx.getEcPrivateKey() != null) {
                        ctx.setPremasterSecret(((EcdhClientKeyExchange) keyExchange)
                                .deriveSecretFromPeerPoint(ctx.getEcPrivateKey(), ctx.getKeyExchangeCurve()));
                    }
                } else {
                    if (ctx.getPeerPublicKey() == null) {
                        throw new AlertException("Client public key not received when expected",
                                AlertDescription.HANDSHAKE_FAILURE);
                    }
                    // Static ECDH combines the public key from the client certificate with the
                    // server's private key.
                    ctx.setPremasterSecret(ECKeyUtils.computeSharedSecret(ctx.getPeerPublicKey(),
                            context.getPrivateKey(), HandshakeUtil.getJceProvider(sslContext)));

                }

            } else if (context
                    .getCipherSuite().getKeyExchange().getExchangeType() == KeyExchangeType.PSK) {
                // The identity sent by the client selects the key through the PSK key manager. A
                // null result means the identity is unknown.
                byte[] psk = sslContext.getPskKeyManager()
                        .getPsk(((PskClientKeyExchange) keyExchange).getIdentity());
                if (psk == null) {
                    // unknown_psk_identity
                    throw new AlertException(AlertDescription.UNKNOWN_PSK_IDENTITY);
                }
                ctx.setPremasterSecret(((PskClientKeyExchange) keyExchange).computePremasterSecret(psk));

            }

            // A null hash name is passed unless HandshakeUtil.usesStrongHash holds, and the null
            // selects the derivation's default hash.
            String hashName = null;
            if (HandshakeUtil.usesStrongHash(context)) {
                hashName = context.getCipherSuite().getHashName();
            }
            // With isExtendedMasterSecret the master secret is bound to the previous transcript, or to the
            // transcript hash when there is none. Otherwise it uses the two randoms.
            if (context.isExtendedMasterSecret()) {
                ctx.setMasterSecret(KeyDerivation.deriveExtendedMasterSecret(
                        ctx.getPremasterSecret(),
                        context.getPreviousTranscript() == null ? context.getTranscript().toByteArray() : context
                                .getPreviousTranscript(), HandshakeUtil.getJceProvider(sslContext), context.getNegotiatedVersionCode(),
                        hashName));
            } else {
                ctx.setMasterSecret(KeyDerivation.deriveMasterSecret(
                        ctx.getPremasterSecret(),
                        context.getClientRandom(), context.getServerRandom(), HandshakeUtil.getJceProvider(sslContext), context.getNegotiatedVersionCode(),
                        hashName));
            }

            // The master secret is stored in the session so that a later resumption in
            // ProcessClientHelloTask can reuse it.
            context.getSession().setMasterSecret(ctx.getMasterSecret());
            // The premaster is wiped only after both master secret derivations have read it.
            SensitiveDataCleaner.clear(ctx.getPremasterSecret());
            
            // The traffic keys are ready here, before the client's ChangeCipherSpec switches the
            // read cipher.
            HandshakeUtil.deriveKeys(ctx, context, sslContext);
        }
    }

    private ClientKeyExchange keyExchange;

}
