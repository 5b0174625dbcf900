/*
 * Base for the ServerKeyExchange message. It holds the shared signature state, verification and
 * signing setup, and subclasses supply the signed data and the keys. verifySignature picks a
 * Signature from the public key's algorithm, or reuses one already set, initializes it for
 * verification, lets the subclass feed data through updateSignedData and checks signatureBytes.
 * initSigning expects keyAlgorithm, signatureAlgorithm and provider to be set before it is called.
 * Static helpers report key sizes and which suites carry this message.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.KeyOpacity;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.interfaces.DHPublicKey;

/**
 * Abstract class to represent a ServerKeyExchange.
 */
public abstract class ServerKeyExchange extends HandshakeMessage {

    /**
     * Created lazily in verifySignature or replaced in initSigning. Once set, verifySignature
     * reuses it without checking the key algorithm again.
     */
    protected Signature signature;

    protected String keyAlgorithm;

    /**
     * The received signature that verifySignature checks.
     */
    protected byte[] signatureBytes;

    protected JsafeJCE provider;

    /**
     * Passed to SignatureFactory to choose the concrete signature algorithm.
     */
    protected SignatureScheme signatureAlgorithm;

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.SERVER_KEY_EXCHANGE;
    }

    /**
     * Verifies the signature of the ServerKeyExchange with the passed public
     * key. The signature algorithm is chosen from the key's algorithm (RSA,
     * DSA or EC). If no key is passed, the signature is not checked.
     *
     * @return true if the signature is ok, false otherwise
     * @throws GeneralSecurityException
     */
    public boolean verifySignature(
            PublicKey publicKey,
            byte[] clientRandom,
            byte[] serverRandom) throws GeneralSecurityException {

        // A null key skips verification and reports success.
        if (publicKey == null) {
            return true;
        }

        // keyAlgorithm is overwritten from the key, which also affects a later initSigning.
        keyAlgorithm = publicKey.getAlgorithm();

        if (signature == null) {
            if (keyAlgorithm.equals("RSA")) {
                signature = SignatureFactory.getRsaSignature(signatureAlgorithm,
                        provider);
            } else if (keyAlgorithm.equals("DSA")) {
                signature = SignatureFactory.getDsaSignature(signatureAlgorithm,
                        provider, false);
            } else if (keyAlgorithm.equals("EC")) {
                signature = SignatureFactory.getEcdsaSignature(signatureAlgorithm,
                        provider);
            } else {
                throw new EngineRuntimeException("Wrong algorithm in verifySignature()");
            }
        }

        // initVerify resets a reused Signature, so earlier data does not leak into this check.
        signature.initVerify(publicKey);

        // The subclass must feed exactly the bytes the signer covered, in the same order.
        updateSignedData(clientRandom, serverRandom);

        return signature.verify(signatureBytes);
    }

    /**
     * Updates the signed data with the specified parameters. Subclass specifies
     * exactly what data to sign.
     *
     * @throws GeneralSecurityException
     */
    protected abstract void updateSignedData(byte[] clientRandom, byte[] serverRandom)
            throws GeneralSecurityException;

    /**
     * Returns the public key associated with this server key exchange.
     *
     * @return PublicKey
     */
    public abstract PublicKey getPublicKey();

    /**
     * Returns the private key associated with this server key exchange.
     *
     * @return PrivateKey
     */
    public abstract PrivateKey getPrivateKey();

    /**
     * Determines the DH prime size, in bits. If the key is not a DHPublicKey,
     * the result is -1
     *
     * @param key
     * @return int - size of p
     */
    static int getDhPrimeBits(PublicKey key) {
        // Example: a DH key with a 2048-bit prime gives 2048, while an RSA or EC key gives -1.
        return key instanceof DHPublicKey ? ((DHPublicKey) key).getParams().getP().bitLength() : -1;
    }

    /**
     * Determines the RSA modulus size, in bits. If the key is not a
     * RSAPublicKey, the result is -1.
     *
     * @param key
     * @return int - size of RSA modulus
     */
    static int getRsaModulusBits(PublicKey key) {
        // Example: a 3072-bit RSA key gives 3072, while any non-RSA key gives -1.
        return key instanceof RSAPublicKey ? ((RSAPublicKey)key).getModulus().bitLength() : -1;
    }

    public static boolean hasServerKeyExchange(CipherSuite suite) {
        // Only forward-secret or PSK suites send this message.
        return suite.isForwardSecret() || suite.isPsk();
    }

    protected void initSigning(final PrivateKey serverLocalKey, AlgorithmParameterSpec[] pssSpecs) throws GeneralSecurityException {
        boolean isOpaque = false;
        // keyAlgorithm must already be set, because calling equals on null throws.
        if (keyAlgorithm.equals("DSA")) {
            isOpaque = KeyOpacity.isDsaKeyOpaque(serverLocalKey);
            this.signature = SignatureFactory.getDsaSignature(signatureAlgorithm, provider, isOpaque);
        } else if (keyAlgorithm.equals("RSA")) {
            isOpaque = KeyOpacity.isRsaKeyOpaque(serverLocalKey);

            // An opaque RSA key is rejected with illegal_parameter before any Signature is
            // created.
            if (isOpaque) {
                throw new AlertException("PKCS11 not supported for TLSv1.2", AlertDescription.ILLEGAL_PARAMETER);
            }

            this.signature = SignatureFactory.getRsaSignature(signatureAlgorithm, provider);
        } else if (keyAlgorithm.equals("EC")) {
            this.signature = SignatureFactory.getEcdsaSignature(signatureAlgorithm, provider);
        } else {
            throw new EngineRuntimeException("Unexpectedly, privatekey is not an DSA, RSA or ECDSA private key");
        }

        // Only an opaque DSA key reaches this branch, and pssSpecs must then hold at least one
        // element.
        if (isOpaque) {
            this.signature.setParameter(pssSpecs[0]);
        }
    }
}
