/*
 * Turns a private key and its chain into a Credential after basic checks. create rejects unusable
 * entries and builds a CertificateCredential. Its constructor works out, once, the key-type alias,
 * the leaf's host names, the set of issuers and, for EC keys, the curve. matchesSuite then tests
 * those cached values against what a peer offered. Only owner can change after construction.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.SuiteBChecks;
import com.rsa.sslj.handshake.Credential.Role;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Builds the credentials a CertAliasKeyManager holds from key store entries.
 */
final class CredentialFactory {

    private CredentialFactory() {
    }

    /**
     * Builds a credential from a private key and its certificate chain.
     *
     * @param key the private key.
     * @param chain the certificate chain, leaf first.
     * @param alias the alias of the entry.
     * @param config the context configuration.
     * @param owner the role the credential serves.
     * @return the credential, or null when the entry cannot serve as one.
     */
    static Credential create(PrivateKey key, X509Certificate[] chain, String alias,
            FipsSslContextConfig config, Role owner) {
        // An entry with no key, no chain or a null leaf gives null instead of a credential, so
        // callers must check for null.
        if (key == null || chain == null || chain.length == 0 || chain[0] == null) {
            return null;
        }
        // The leaf key must belong to the private key.
        if (!chain[0].getPublicKey().getAlgorithm().equals(key.getAlgorithm())) {
            return null;
        }
        // The array is cloned, so later changes to the caller's array do not reach the credential.
        // The certificate objects themselves are shared.
        return new CertificateCredential(key, chain.clone(), alias, owner);
    }

    /**
     * A private key with its X.509 certificate chain.
     */
    private static final class CertificateCredential implements Credential {

        private final PrivateKey privateKey;
        private final X509Certificate[] chain;
        private final String alias;
        private final String subjectAlias;
        private final List<String> subjectNames;
        /**
         * Issuer names of every certificate in the chain, not only the leaf. The constructor fills
         * this set.
         */
        private final Set<X500Principal> issuers = new HashSet<X500Principal>();
        /** The curve of an EC key, or null. */
        private final NamedCurve curve;
        /**
         * Volatile, so an owner set by one thread is seen by other threads that read it.
         */
        private volatile Role owner;

        CertificateCredential(PrivateKey privateKey, X509Certificate[] chain, String alias, Role owner) {
            this.privateKey = privateKey;
            this.chain = chain;
            this.alias = alias;
            this.owner = owner;
            this.subjectNames = CertificateNames.getSubjectNames(chain[0]);
            for (X509Certificate cert : chain) {
                issuers.add(cert.getIssuerX500Principal());
            }

            String keyAlgorithm = privateKey.getAlgorithm();
            NamedCurve keyCurve = null;
            // Maps the key algorithm to the name used for indexing. EC becomes ECDSA, and any
            // other algorithm gets an empty name, so it never takes the curve test in
            // matchesSuite.
            if (keyAlgorithm.equals("RSA")) {
                subjectAlias = "RSA";
            } else if (keyAlgorithm.equals("DSA")) {
                subjectAlias = "DSA";
            } else if (keyAlgorithm.equals("EC")) {
                subjectAlias = "ECDSA";
                // A curve this library does not know leaves curve null. The credential is still
                // built, but it fails any non-empty curve list and any Suite B key test.
                try {
                    keyCurve = NamedCurve.fromPublicKey(chain[0].getPublicKey());
                } catch (AlertException e) {
                    // A curve this library does not know
                }
            } else {
                subjectAlias = "";
            }
            this.curve = keyCurve;
        }

        /**
         * The key must fit a signature scheme the peer accepts. An EC key's curve must be one the
         * peer offered, when it offered any. Under Suite B, a Suite B suite needs an EC key on a
         * curve of the mode's level. With a CA list, an issuer of the chain must be in it.
         */
        @Override
        public boolean matchesSuite(CipherSuite suite, List<SignatureScheme> signatureSchemes,
                List<NamedCurve> curves, SuiteBMode suiteBMode, Principal[] issuerList) {
            String keyAlgorithm = privateKey.getAlgorithm();

            // A null list skips the scheme test. A non-empty list needs at least one scheme for
            // the key's algorithm, and an empty list always fails.
            if (signatureSchemes != null) {
                boolean schemeFound = false;
                for (SignatureScheme scheme : signatureSchemes) {
                    if (scheme.matchesKeyAlgorithm(keyAlgorithm)) {
                        schemeFound = true;
                        break;
                    }
                }
                if (!schemeFound) {
                    return false;
                }
            }

            // Only ECDSA credentials are curve-checked, and only when the peer sent curves. For
            // example, a P-256 key against a peer list holding only P-384 returns false.
            if (subjectAlias.equals("ECDSA") && curves != null && !curves.isEmpty()
                    && !containsCurve(curves, curve)) {
                return false;
            }

            // The key test applies only when Suite B is on and the suite itself meets the mode's
            // level. Other suites pass whatever the key.
            if (SuiteBChecks.isSuiteBEnabled(suiteBMode) && SuiteBChecks.meetsSuiteBLevel(suiteBMode, suite)
                    && !isSuiteBKey(suiteBMode.getSecurityLevel())) {
                return false;
            }

            // The issuer test runs last, so it is reached only after the other tests pass. A match
            // on any issuer of the chain is enough, and a null or empty list accepts any issuer.
            if (issuerList != null && issuerList.length > 0) {
                for (Principal issuer : issuerList) {
                    if (issuers.contains(issuer)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        private static boolean containsCurve(List<NamedCurve> curves, NamedCurve wanted) {
            // A credential whose curve is unknown never matches a curve list.
            if (wanted == null) {
                return false;
            }
            for (NamedCurve c : curves) {
                // Null entries are skipped. Curves match by id, so distinct NamedCurve objects for
                // the same curve are treated as equal.
                if (c != null && c.getCurveId() == wanted.getCurveId()) {
                    return true;
                }
            }
            return false;
        }

        private boolean isSuiteBKey(SuiteBMode.SecurityLevel level) {
            // Non-EC keys and unknown curves have no curve, so they never count as Suite B keys.
            if (curve == null) {
                return false;
            }
            int id = curve.getCurveId();
            // LEVEL_128 needs P-256, LEVEL_192 needs P-384, and the two combined levels accept
            // either curve. Any other level fails.
            switch (level) {
                case LEVEL_128:
                    return id == NamedCurve.P256.getCurveId();
                case LEVEL_192:
                    return id == NamedCurve.P384.getCurveId();
                case LEVEL_128_AND_192:
                case LEVEL_192_AND_128:
                    return id == NamedCurve.P256.getCurveId() || id == NamedCurve.P384.getCurveId();
                default:
                    return false;
            }
        }

        @Override
        public String getName() {
            return alias;
        }

        @Override
        public AuthType getAuthType() {
            return AuthType.PKI;
        }

        @Override
        public int getPriority() {
            return 0;
        }

        @Override
        public boolean isEphemeral() {
            return false;
        }

        @Override
        public String getAlias() {
            return alias;
        }

        @Override
        public Role getOwner() {
            return owner;
        }

        @Override
        public void setOwner(Role owner) {
            this.owner = owner;
        }

        @Override
        public String getSubjectAlias() {
            return subjectAlias;
        }

        @Override
        public Collection<String> getSubjectNames() {
            return subjectNames;
        }

        @Override
        public Set<X500Principal> getIssuers() {
            return issuers;
        }

        @Override
        public X509Certificate[] getCertificates() {
            return chain;
        }

        @Override
        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        @Override
        public PublicKey getPublicKey() {
            // The public key comes from the leaf, whose key algorithm create checked against the
            // private key's.
            return chain[0].getPublicKey();
        }
    }
}
