/*
 * Checks the peer's certificate chain during a handshake and, once a subclass has verified it,
 * hands the leaf certificate's public key to the handshake listener and stores the chain on the
 * session. Subclasses supply the verification and the key binding, and execute fixes the order in
 * which they run.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ECKeyUtils;

import java.security.PublicKey;
import java.security.cert.CertificateException;

public abstract class AbstractCertificateVerifyTask extends HandshakeAdapter {

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        // With no peer certificates the task does nothing, so the session's peer chain is left
        // unset.
        if (context.getPeerCertificates() == null || context.getPeerCertificates().length == 0) {
            return;
        }
        try {
            this.verifyCertificate(context, layer, sslContext);
            PublicKey certificatePublicKey = context.getPeerCertificates()[0].getPublicKey();
            // EC keys are converted through the context's JCE provider before binding, and other
            // key types pass through unchanged.
            if (KeyAlgorithms.getKeyType(certificatePublicKey.getAlgorithm()).equals("EC")) {
                certificatePublicKey = ECKeyUtils.convertPublicKey(certificatePublicKey, HandshakeUtil.getJceProvider(sslContext));
            }
            this.bindPublicKey(context.getHandshakeListener(), certificatePublicKey);
            // The chain reaches the session only after verification and binding have both
            // returned.
            context.getSession().setPeerCertificates(context.getPeerCertificates());
            return;
        } catch (CertificateException e) {
            // The certificate error's message is kept after a fixed prefix, and the alert is
            // BAD_CERTIFICATE.
            throw new AlertException("Certificate not verified: " + e.getMessage(), e, AlertDescription.BAD_CERTIFICATE);
        }
    }

    protected abstract void verifyCertificate(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) throws CertificateException;

    protected abstract void bindPublicKey(HandshakeListener listener, PublicKey publicKey);
}
