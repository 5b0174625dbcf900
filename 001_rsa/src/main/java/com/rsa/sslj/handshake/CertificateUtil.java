/*
 * Static helpers that re-create certificates and keys by round-tripping their encodings.
 * Certificates whose class name already starts with com.rsa.certj are returned unchanged, and
 * other certificates are re-parsed with the given certificate factory. Chains are converted
 * element by element, and the whole chain fails if any one element fails. Keys are rebuilt through
 * the JsafeJCE key factory from their X.509 or PKCS#8 encodings.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

final class CertificateUtil {

    private CertificateUtil() {
    }

    /**
     * Takes the certificate's DER encoding and parses it back with the factory; encoding and
     * parsing errors are both wrapped in EngineRuntimeException.
     */
    private static X509Certificate copyCertificate(X509Certificate certificate,
            CertificateFactory certificateFactory) {
        byte[] encoding;
        try {
            encoding = certificate.getEncoded();
        } catch (CertificateEncodingException cee) {
            throw new EngineRuntimeException(cee);
        }

        try (ByteArrayInputStream bais = new ByteArrayInputStream(encoding)) {
            return (X509Certificate) certificateFactory.generateCertificate(bais);
        } catch (IOException | CertificateException e) {
            throw new EngineRuntimeException(e);
        }
    }

    static X509Certificate convertCertificate(X509Certificate certificate,
            CertificateFactory certificateFactory) {
        if (certificate.getClass().getName().startsWith("com.rsa.certj")) {
            return certificate;
        }

        // Any copy failure becomes null here, so convertCertificates can report every failure the
        // same way.
        try {
            return copyCertificate(certificate, certificateFactory);
        } catch (Exception e) {
            return null;
        }
    }

    static X509Certificate[] convertCertificates(X509Certificate[] srcChain,
            CertificateFactory certificateFactory) {
        // The result keeps the source length and order, and an empty chain gives an empty array.
        X509Certificate[] destChain = new X509Certificate[srcChain.length];
        for (int i = 0; i < srcChain.length; i++) {
            destChain[i] = convertCertificate(srcChain[i], certificateFactory);
            // One certificate that cannot be converted aborts the whole chain with no partial
            // result.
            if (destChain[i] == null) {
                throw new EngineRuntimeException("Unable to process certificate");
            }
        }
        return destChain;
    }

    /**
     * The key's encoding must be an X.509 SubjectPublicKeyInfo. Any failure, including an unknown
     * algorithm name, is reported by algorithm name only, without the cause.
     */
    static PublicKey toPublicKey(PublicKey origKey, String algorithmName, JsafeJCE lib) {
        try {
            KeyFactory kf = KeyFactory.getInstance(algorithmName, lib);
            return kf.generatePublic(new X509EncodedKeySpec(origKey.getEncoded()));
        } catch (Exception e) {
            throw new EngineRuntimeException("Could not create " + algorithmName + " key.");
        }
    }

    /**
     * Same as toPublicKey, but the key's encoding must be PKCS#8, and a failure again keeps only
     * the algorithm name.
     */
    static PrivateKey toPrivateKey(PrivateKey origKey, String algorithmName, JsafeJCE lib) {
        try {
            KeyFactory kf = KeyFactory.getInstance(algorithmName, lib);
            return kf.generatePrivate(new PKCS8EncodedKeySpec(origKey.getEncoded()));
        } catch (Exception e) {
            throw new EngineRuntimeException("Could not create " + algorithmName + " key.");
        }
    }

}
