/*
 * Creates JCA Signature objects from the given provider for RSA, DSA and ECDSA. Without a scheme
 * each method falls back to a SHA-1 algorithm name. With a scheme, the scheme's toString is used
 * as the algorithm name. RSA and DSA schemes with MD5 are rejected with EngineRuntimeException
 * before any lookup.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;

import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * Factory class for instantiating Signature.
 */
public final class SignatureFactory {

    private SignatureFactory() {

    }

    public static Signature getRsaSignature(SignatureScheme scheme, JsafeJCE cryptoProv)
            throws GeneralSecurityException {
        String algorithm = "SHA1withRSA";
        if (scheme != null) {
            if (scheme.getKeyTypeName().equals("RSA") &&
                scheme.getHashName().equals("MD5")) {
                throw new EngineRuntimeException("RSA with MD5 is not supported");
            }
            algorithm = scheme.toString();
        }
        return Signature.getInstance(algorithm, cryptoProv);
    }

    static Signature getNoneWithRsaSignature(JsafeJCE cryptoProv)
            throws GeneralSecurityException {
        // Always requests NONEwithRSAandPKCS11 from the given provider, with no scheme involved.
        return Signature.getInstance("NONEwithRSAandPKCS11", cryptoProv);
    }

    public static Signature getDsaSignature(SignatureScheme scheme, JsafeJCE cryptoProv,
            boolean isPKCS11Token) throws GeneralSecurityException {

        // A PKCS#11 token always gets SHA1withDSAandPKCS11; the scheme is ignored, MD5 check
        // included.
        if (isPKCS11Token)
            return Signature.getInstance("SHA1withDSAandPKCS11", cryptoProv);

        String algorithm = "SHA1withDSA";
        if (scheme != null) {
            if (scheme.getKeyTypeName().equals("DSA") &&
                scheme.getHashName().equals("MD5")) {
                throw new EngineRuntimeException("DSA with MD5 is not supported");
            }
            algorithm = scheme.toString();
        }
        return Signature.getInstance(algorithm, cryptoProv);
    }

    public static Signature getEcdsaSignature(SignatureScheme scheme,
                                              JsafeJCE cryptoProv)
        throws GeneralSecurityException {

        // Unlike the RSA and DSA methods, no MD5 check is done here, so any scheme name is passed
        // to the provider.
        String algorithm = "SHA1withECDSA";
        if (scheme != null) {
            algorithm = scheme.toString();
        }

        return Signature.getInstance(algorithm, cryptoProv);
    }

}
