// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jcp;

/** A stapled OCSP response (DER OCSPResponse) for the certificate path validators. */
public class OCSPWithResponseParameters {
    private final byte[] response;

    public OCSPWithResponseParameters(byte[] response) {
        this.response = response.clone();
    }

    public byte[] getResponse() {
        return response.clone();
    }
}
