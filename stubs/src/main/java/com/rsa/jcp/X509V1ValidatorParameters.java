// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jcp;

import java.security.cert.CertPathParameters;
import java.security.cert.TrustAnchor;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Parameters of the "X.509V1" certificate path validator. Revocation checking is on by default. */
public class X509V1ValidatorParameters implements CertPathParameters {
    private final Set<TrustAnchor> trustAnchors;
    private boolean revocationEnabled = true;

    public X509V1ValidatorParameters(Set<TrustAnchor> trustAnchors) {
        this.trustAnchors = Collections.unmodifiableSet(new HashSet<>(trustAnchors));
    }

    public Set<TrustAnchor> getTrustAnchors() {
        return trustAnchors;
    }

    public void setRevocationEnabled(boolean enabled) {
        revocationEnabled = enabled;
    }

    public boolean isRevocationEnabled() {
        return revocationEnabled;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
