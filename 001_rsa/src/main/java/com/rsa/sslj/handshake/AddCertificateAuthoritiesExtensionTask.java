/*
 * Adds a certificate_authorities extension to the handshake context, listing the subject name of
 * each certificate the SSL context accepts as an issuer. Nothing is added when the context reports
 * that it uses its default trust manager. Nothing is added either when there are no accepted
 * issuers.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class AddCertificateAuthoritiesExtensionTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 AddCertificateAuthoritiesExtensionCommonTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {

        if (sslContext.isDefaultTrustManager()) {
            return;
        }

        List<X500Principal> issuers = new ArrayList<X500Principal>();

        X509Certificate[] acceptedIssuers = sslContext.getAcceptedIssuers();

        // The subject of each accepted CA certificate, not its issuer, names that authority.
        for (X509Certificate cert : acceptedIssuers) {
            issuers.add(cert.getSubjectX500Principal());
        }

        if (!issuers.isEmpty()) {
            context.addEntry(new CertificateAuthoritiesExtension(issuers));
            if (Debug.isSsl()) {
                Debug.println("Sending certificate_authorities extension. Number of authorities: " + issuers.size());
            }
        }
    }

}
