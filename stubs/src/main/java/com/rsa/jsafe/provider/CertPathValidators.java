// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.X509V1ValidatorParameters;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * The certificate path validators. All take CertPathWithOCSPParameters too: its stapled OCSP
 * response is given to the JDK's revocation checker for the first certificate of the path.
 * <ul>
 * <li>PKIX: the JDK's PKIX validator.
 * <li>PKIX-SuiteB: PKIX, and every certificate has an EC P-256 or P-384 key and is signed with
 * ECDSA and SHA-256 or SHA-384 (RFC 5759). PKIX-SuiteBTLS also wants the hash to match the
 * issuer's curve: SHA-256 under a P-256 key, SHA-384 under a P-384 key (RFC 6460).
 * <li>X.509V1: for chains with version 1 CA certificates, which PKIX refuses: names chain to a
 * trust anchor, signatures verify, certificates are in their validity period, and a version 3
 * issuer is a CA allowed to sign certificates. With revocation checking on, the path must also
 * pass the JDK's PKIX validator with revocation checking (so version 1 CAs then fail).
 * </ul>
 */
final class CertPathValidators extends CertPathValidatorSpi {
    static final int PKIX = 0;
    static final int SUITE_B = 1;
    static final int SUITE_B_TLS = 2;
    static final int X509_V1 = 3;

    private static final String ECDSA_SHA256 = "1.2.840.10045.4.3.2";
    private static final String ECDSA_SHA384 = "1.2.840.10045.4.3.3";
    private static final BigInteger P256_ORDER = new BigInteger(
        "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    private static final BigInteger P384_ORDER = new BigInteger(
        "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC7634D81F4372DDF581A0DB248B0A77AECEC196ACCC52973", 16);
    private static final Set<String> KNOWN_CRITICAL = Set.of(
        "2.5.29.15", "2.5.29.17", "2.5.29.19", "2.5.29.37");

    private final int kind;

    CertPathValidators(int kind) {
        this.kind = kind;
    }

    @Override
    public CertPathValidatorResult engineValidate(CertPath path, CertPathParameters params)
        throws CertPathValidatorException, InvalidAlgorithmParameterException {
        byte[] stapled = null;
        if (params instanceof CertPathWithOCSPParameters) {
            CertPathWithOCSPParameters wrapper = (CertPathWithOCSPParameters) params;
            stapled = wrapper.getOCSPWithResponseParameters() == null
                ? null : wrapper.getOCSPWithResponseParameters().getResponse();
            params = wrapper.getCertPathParameters();
        }
        if (kind == X509_V1) {
            if (!(params instanceof X509V1ValidatorParameters)) {
                throw new InvalidAlgorithmParameterException("X509V1ValidatorParameters expected");
            }
            X509V1ValidatorParameters v1 = (X509V1ValidatorParameters) params;
            CertPathValidatorResult result = validateV1(path, v1.getTrustAnchors());
            if (v1.isRevocationEnabled()) {
                try {
                    validatePkix(path, new PKIXParameters(v1.getTrustAnchors()), stapled);
                } catch (CertPathValidatorException e) {
                    throw new CertPathValidatorException("Revocation check: " + e.getMessage(), e);
                }
            }
            return result;
        }
        if (!(params instanceof PKIXParameters)) {
            throw new InvalidAlgorithmParameterException("PKIXParameters expected");
        }
        PKIXParameters pkix = (PKIXParameters) params.clone();
        if (kind != PKIX) {
            pkix.addCertPathChecker(new SuiteBChecker(kind == SUITE_B_TLS, pkix.getTrustAnchors()));
        }
        return validatePkix(path, pkix, stapled);
    }

    private static CertPathValidatorResult validatePkix(CertPath path, PKIXParameters params, byte[] stapled)
        throws CertPathValidatorException, InvalidAlgorithmParameterException {
        try {
            CertPathValidator jdk = CertPathValidator.getInstance("PKIX", Security.getProvider("SUN"));
            List<? extends Certificate> certs = path.getCertificates();
            if (stapled != null && params.isRevocationEnabled() && !certs.isEmpty()) {
                PKIXRevocationChecker checker = (PKIXRevocationChecker) jdk.getRevocationChecker();
                checker.setOcspResponses(Collections.singletonMap((X509Certificate) certs.get(0), stapled));
                params.addCertPathChecker(checker);
            }
            return jdk.validate(path, params);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CertPathValidatorException(e);
        }
    }

    private static CertPathValidatorResult validateV1(CertPath path, Set<TrustAnchor> anchors)
        throws CertPathValidatorException {
        @SuppressWarnings("unchecked")
        List<X509Certificate> certs = (List<X509Certificate>) path.getCertificates();
        if (certs.isEmpty()) {
            throw new CertPathValidatorException("Empty certificate path");
        }
        X509Certificate top = certs.get(certs.size() - 1);
        for (TrustAnchor anchor : anchors) {
            X500Principal name = anchor.getTrustedCert() != null
                ? anchor.getTrustedCert().getSubjectX500Principal() : anchor.getCA();
            PublicKey key = anchor.getTrustedCert() != null
                ? anchor.getTrustedCert().getPublicKey() : anchor.getCAPublicKey();
            if (!top.getIssuerX500Principal().equals(name)) {
                continue;
            }
            try {
                top.verify(key);
            } catch (GeneralSecurityException e) {
                continue;
            }
            for (int i = certs.size() - 1; i >= 0; i--) {
                X509Certificate cert = certs.get(i);
                try {
                    if (!cert.getIssuerX500Principal().equals(name)) {
                        throw new CertPathValidatorException("Issuer name does not chain", null, path, i);
                    }
                    cert.verify(key);
                    cert.checkValidity();
                } catch (GeneralSecurityException e) {
                    throw new CertPathValidatorException(e.getMessage(), e, path, i);
                }
                Set<String> critical = cert.getCriticalExtensionOIDs();
                if (critical != null && !KNOWN_CRITICAL.containsAll(critical)) {
                    throw new CertPathValidatorException("Unsupported critical extension", null, path, i);
                }
                boolean[] keyUsage = cert.getKeyUsage();
                if (i > 0 && cert.getVersion() >= 3
                    && (cert.getBasicConstraints() < 0 || (keyUsage != null && !keyUsage[5]))) {
                    throw new CertPathValidatorException("Not a CA certificate", null, path, i);
                }
                name = cert.getSubjectX500Principal();
                key = cert.getPublicKey();
            }
            return new PKIXCertPathValidatorResult(anchor, null, certs.get(0).getPublicKey());
        }
        throw new CertPathValidatorException("No trust anchor issued the path", null, path, certs.size() - 1);
    }

    /** Suite B rules (RFC 5759, RFC 6460), run by the JDK's PKIX validator from the anchor down. */
    private static final class SuiteBChecker extends PKIXCertPathChecker {
        private final boolean tls;
        private final Set<TrustAnchor> anchors;
        private PublicKey issuerKey;

        SuiteBChecker(boolean tls, Set<TrustAnchor> anchors) {
            this.tls = tls;
            this.anchors = anchors;
        }

        @Override
        public void init(boolean forward) throws CertPathValidatorException {
            issuerKey = null;
        }

        @Override
        public boolean isForwardCheckingSupported() {
            return false;
        }

        @Override
        public Set<String> getSupportedExtensions() {
            return null;
        }

        @Override
        public void check(Certificate c, Collection<String> unresolved) throws CertPathValidatorException {
            X509Certificate cert = (X509Certificate) c;
            int bits = curveBits(cert.getPublicKey());
            String sig = cert.getSigAlgOID();
            if (bits != 256 && bits != 384) {
                throw new CertPathValidatorException("Suite B: key is not EC P-256 or P-384");
            }
            if (!sig.equals(ECDSA_SHA256) && !sig.equals(ECDSA_SHA384)) {
                throw new CertPathValidatorException("Suite B: not signed with ECDSA and SHA-256/384");
            }
            if (tls) {
                PublicKey issuer = issuerKey != null ? issuerKey : anchorKey(cert);
                int issuerBits = issuer == null ? 0 : curveBits(issuer);
                if (!sig.equals(issuerBits == 384 ? ECDSA_SHA384 : ECDSA_SHA256) || issuerBits < bits) {
                    throw new CertPathValidatorException("Suite B TLS: hash or curve does not match the issuer's");
                }
            }
            issuerKey = cert.getPublicKey();
        }

        private PublicKey anchorKey(X509Certificate cert) {
            for (TrustAnchor anchor : anchors) {
                X509Certificate trusted = anchor.getTrustedCert();
                if (trusted != null && trusted.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    return trusted.getPublicKey();
                }
                if (trusted == null && cert.getIssuerX500Principal().equals(anchor.getCA())) {
                    return anchor.getCAPublicKey();
                }
            }
            return null;
        }

        /** 256 for P-256, 384 for P-384, else 0. */
        private static int curveBits(PublicKey key) {
            BigInteger order = key instanceof ECPublicKey ? ((ECPublicKey) key).getParams().getOrder() : null;
            return P256_ORDER.equals(order) ? 256 : P384_ORDER.equals(order) ? 384 : 0;
        }
    }
}
