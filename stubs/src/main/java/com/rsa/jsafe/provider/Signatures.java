// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * Signatures over a JDK signature: &lt;hash&gt;withRSAPSS (RSASSA-PSS with MGF1 of the same hash
 * and a salt as long as the hash, RFC 8446 section 4.2.3) and SHA1withDSAandPKCS11 (SHA1withDSA
 * from whichever provider takes the key; the parameter the caller sets is not needed).
 */
final class Signatures extends SignatureSpi {
    private final Signature inner;

    private Signatures(Signature inner) {
        this.inner = inner;
    }

    static Signatures rsaPss(String hash, int saltLength) {
        try {
            Signature pss = Signature.getInstance("RSASSA-PSS", Security.getProvider("SunRsaSign"));
            pss.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), saltLength, 1));
            return new Signatures(pss);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Signatures dsaAnyProvider() {
        try {
            return new Signatures(Signature.getInstance("SHA1withDSA"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        inner.initVerify(publicKey);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        inner.initSign(privateKey);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
        inner.initSign(privateKey, random);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        inner.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        inner.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return inner.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        return inner.verify(sigBytes);
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) {
        // The parameters are fixed by the algorithm name.
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }
}
