// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jcp;

import java.security.cert.CertPathParameters;

/** Validator parameters together with a stapled OCSP response; the validators unwrap it. */
public class CertPathWithOCSPParameters implements CertPathParameters {
    private CertPathParameters params;
    private final OCSPWithResponseParameters ocsp;

    public CertPathWithOCSPParameters(CertPathParameters params, OCSPWithResponseParameters ocsp) {
        this.params = params;
        this.ocsp = ocsp;
    }

    public CertPathParameters getCertPathParameters() {
        return params;
    }

    public OCSPWithResponseParameters getOCSPWithResponseParameters() {
        return ocsp;
    }

    @Override
    public Object clone() {
        try {
            CertPathWithOCSPParameters copy = (CertPathWithOCSPParameters) super.clone();
            copy.params = (CertPathParameters) params.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
