/*
 * Trust manager that rejects every client and server chain with a CertificateException and reports
 * no accepted issuers. It is used through one shared instance, since the constructor is private.
 */
package com.rsa.sslj.handshake;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Simple trust manager that trusts no certificates.
 */
public final class EmptyTrustManager
        implements X509TrustManager {

    public static final EmptyTrustManager INSTANCE = new EmptyTrustManager();

    private EmptyTrustManager() {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        throw new CertificateException("No trust managers available");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        throw new CertificateException("No trust managers available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A fresh empty array on each call, so no caller can alter what another caller sees.
        return new X509Certificate[0];
    }

}
