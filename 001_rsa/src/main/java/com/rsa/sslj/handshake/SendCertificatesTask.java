/*
 * Sends the client Certificate message only when a client certificate was requested. With no
 * configured chain, it sends an empty certificate list and removes the queued CertificateVerify
 * task.
 */
package com.rsa.sslj.handshake;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class SendCertificatesTask extends HandshakeAdapter {

    @Override
    public String getName() {
        return "TLS 1.3 Client SendCertificatesTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13ClientHandshakeState c = (Tls13ClientHandshakeState) context.getHandshakeListener();
        if (!c.isClientCertRequested()) {
            return;
        }

        try {
            X509Certificate[] certificates;
            // A null chain and an empty chain both count as having no certificate.
            if (c.getCertificateChain() != null
                    && c.getCertificateChain().length != 0) {
                certificates = c.getCertificateChain();
            } else {
                // No client certificate, so no CertificateVerify is sent
                this.queue.removeOfType(SendCertificateVerifyTask.class);
                certificates = new X509Certificate[0];
            }
            HandshakeUtil.sendHandshake(new Tls13CertificateMessage(new byte[0],
                    certificates, context.getSortedEntries()), context, recordLayer);
        } catch (CertificateEncodingException e) {
            // A chain that cannot be encoded is reported as illegal_parameter.
            throw new AlertException("Invalid client certificate setup", AlertDescription.ILLEGAL_PARAMETER);
        }
    }
}
