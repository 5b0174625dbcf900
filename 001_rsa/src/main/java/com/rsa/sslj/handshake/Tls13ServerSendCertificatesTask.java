/*
 * Sends the TLS 1.3 server Certificate message, built from the selected credential's chain and the
 * context's sorted extension entries, then records that same chain as the session's local
 * certificates. The session is updated only after the send returns, so a send that throws leaves
 * it unchanged.
 */
package com.rsa.sslj.handshake;

import java.security.cert.CertificateEncodingException;

public class Tls13ServerSendCertificatesTask extends HandshakeAdapter {
    @Override
    public String getName() {
        return "TLS 1.3 Server SendCertificatesTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl engineState) {
        try {
            // A null or empty chain fails with alert 47 before anything is sent.
            if (context.getCredential().getCertificateChain() == null
                    || context.getCredential().getCertificateChain().length == 0) {
                throw new AlertException("No server certificate setup", AlertDescription.ILLEGAL_PARAMETER);
            }
            // The empty array is the certificate request context, which a server's own Certificate
            // leaves empty in TLS 1.3; only a client answering a CertificateRequest echoes one.
            HandshakeUtil.sendHandshake(new Tls13CertificateMessage(new byte[0], context.getCredential().getCertificateChain(), context.getSortedEntries()),
                    context,
                    recordLayer);

            // store the server certificates in the current session
            context.getSession().setLocalCertificates(context.getCredential().getCertificateChain());
        } catch (CertificateEncodingException cee) {
            // Encoding failures also use alert 47, and the cause is not attached.
            throw new AlertException("Invalid server certificate setup", AlertDescription.ILLEGAL_PARAMETER);
        }
    }
}
