/*
 * Handles a TLS 1.3 CertificateRequest on the client. execute first marks the
 * Tls13ClientHandshakeState as asked for a certificate. It then turns the certificate_authorities
 * extension and the signature_algorithms list into arrays and passes them to chooseCredential.
 * chooseCredential asks the context's X509KeyManager for an alias, then for that alias's chain and
 * key, and stores them through setCredential. Every early return leaves the state with no chain or
 * key.
 */
package com.rsa.sslj.handshake;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * Records the server's certificate request and chooses the client credential and the signature
 * scheme for the CertificateVerify. Without a usable credential an empty Certificate is sent.
 */
public class ClientProcessCertificateRequestTask extends AbstractCredentialSelectTask {

    /**
     * Key types passed to chooseClientAlias, so the key manager may pick either an RSA or an EC
     * entry.
     */
    private static final String[] KEY_TYPES = { "RSA", "EC" };

    private final CertificateRequest certificateRequest;

    public ClientProcessCertificateRequestTask(CertificateRequest certificateRequest) {
        this.certificateRequest = certificateRequest;
    }

    @Override
    public String getName() {
        return "TLS 1.3 Client ProcessCertificateRequestTask";
    }

    @Override
    public void execute(HandshakeContext context, RecordLayer recordLayer, SSLContextImpl sslContext) {
        Tls13ClientHandshakeState c = (Tls13ClientHandshakeState) context.getHandshakeListener();
        c.setClientCertRequested(true);

        // Stays null when the server sent no certificate_authorities. The key manager takes a null
        // issuer list as no issuer limit.
        X500Principal[] issuers = null;
        CertificateAuthoritiesExtension authorities = (CertificateAuthoritiesExtension) this.certificateRequest
                .getExtension(TlsExtensionType.CERTIFICATE_AUTHORITIES);
        if (authorities != null) {
            List<X500Principal> names = authorities.getAuthorities();
            issuers = names.toArray(new X500Principal[names.size()]);
        }
        // The server's signature schemes are handed on as an array so selectCredential can match
        // them against the schemes of the version.
        List<SignatureScheme> received = this.certificateRequest.getSignatureAlgorithms();
        chooseCredential(KEY_TYPES, issuers, ProtocolVersion.TLS_1_3,
                received.toArray(new SignatureScheme[received.size()]), context, sslContext);
    }

    /**
     * Takes the chain and key of the alias the key manager chooses for the key types and issuers,
     * when a signature scheme of the version fits the key and the server accepts it.
     */
    void chooseCredential(String[] keyTypes, Principal[] issuers, ProtocolVersion version,
            SignatureScheme[] received, HandshakeContext context, SSLContextImpl sslContext) {
        X509KeyManager keyManager = sslContext.getKeyManager();
        if (keyManager == null) {
            return;
        }
        // A null alias means the key manager has no entry for these key types and issuers, so no
        // credential is set.
        String alias = keyManager.chooseClientAlias(keyTypes, issuers, null);
        if (alias == null) {
            return;
        }
        X509Certificate[] chain = keyManager.getCertificateChain(alias);
        PrivateKey privateKey = keyManager.getPrivateKey(alias);
        // An alias with no chain or no key cannot produce a CertificateVerify, so it is treated
        // like a missing alias.
        if (chain == null || chain.length == 0 || privateKey == null) {
            return;
        }
        // When selectCredential finds no scheme but enforcement is off, this test does not return,
        // and the chain and key are still set below.
        if (!selectCredential(SignatureScheme.getAvailable(version), context, chain[0], received)
                && SecurityProperties.isEnforceSignatureAlgorithm()) {
            // No scheme both sides accept for this key, so no certificate is offered.
            return;
        }
        // Reached only with a non-empty chain and a key. The handshake state then holds both for
        // the client's Certificate and CertificateVerify.
        setCredential(context, chain, privateKey);
    }

    void setCredential(HandshakeContext context, X509Certificate[] chain, PrivateKey privateKey) {
        Tls13ClientHandshakeState c = (Tls13ClientHandshakeState) context.getHandshakeListener();
        c.setCertificateChain(chain);
        c.setPrivateKey(privateKey);
    }
}
