/*
 * Processes a received TLS 1.3 Certificate message on either side. An empty chain ends here: a
 * client always refuses it, and a server accepts it unless client authentication is needed, then
 * waits for Finished. A non-empty chain is stored in the context and passed to
 * AbstractCertificateVerifyTask.execute, whose hooks verifyCertificate and bindPublicKey are
 * overridden here. The next message expected is then CertificateVerify.
 */
package com.rsa.sslj.handshake;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Handles a TLS 1.3 Certificate message: checks the peer chain, binds the leaf key and expects
 * the CertificateVerify that proves possession of it.
 */
public class Tls13RecvCertificateTask extends AbstractCertificateVerifyTask {

    private final Tls13CertificateMessage certificateMessage;

    public Tls13RecvCertificateTask(Tls13CertificateMessage certificateMessage) {
        this.certificateMessage = certificateMessage;
    }

    @Override
    public String getName() {
        return "TLS 1.3 RecvCertificateTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext) {
        X509Certificate[] chain = this.certificateMessage.getCertificates();
        // A null chain and a zero-length chain are treated the same.
        if (chain == null || chain.length == 0) {
            // A server must always authenticate. A client may answer a request with an empty
            // list, which only a server that needs client authentication refuses.
            if (!context.getHandshakeListener().isServer()) {
                throw new AlertException("No server certificates received", AlertDescription.BAD_CERTIFICATE);
            }
            if (context.isNeedClientAuth()) {
                throw new AlertException("No client certificates received", AlertDescription.CERTIFICATE_REQUIRED);
            }
            // With no certificate, no CertificateVerify can follow, so Finished is the next
            // message accepted.
            context.setExpectedMessageType(HandshakeType.FINISHED.getCode());
            return;
        }
        // Set before super.execute so that verifyCertificate can read the chain back from the
        // context.
        context.setPeerCertificates(chain);
        super.execute(context, layer, sslContext);
        context.setExpectedMessageType(HandshakeType.CERTIFICATE_VERIFY.getCode());
    }

    @Override
    protected void verifyCertificate(HandshakeContext context, RecordLayer layer, SSLContextImpl sslContext)
            throws CertificateException {
        X509Certificate[] chain = context.getPeerCertificates();
        // The roles are inverted: when the local listener is not a server, the chain being checked
        // came from the server.
        boolean serverChain = !context.getHandshakeListener().isServer();
        // TLS 1.3 has no key exchange to name: a server chain is checked with "UNKNOWN" (which
        // asks for the digitalSignature key usage), a client chain with its key algorithm.
        sslContext.checkTrusted(chain, serverChain ? "UNKNOWN" : chain[0].getPublicKey().getAlgorithm(), layer,
                serverChain, this.certificateMessage.getOcspResponse());
    }

    /**
     * The listener is cast to Tls13HandshakeState and the leaf key stored there, where
     * Tls13RecvCertificateVerifyTask reads it back.
     */
    @Override
    protected void bindPublicKey(HandshakeListener listener, PublicKey publicKey) {
        ((Tls13HandshakeState) listener).setPeerPublicKey(publicKey);
    }
}
