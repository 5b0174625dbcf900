/*
 * Pairs a credential with the cipher suite it was chosen for. The chain, leaf and private key are
 * read through to that credential on every call, so this class holds no copies of its own.
 */
package com.rsa.sslj.handshake;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The credential the key manager chose for a handshake, with the cipher suite it was chosen for.
 * The SNI host name it matched is taken and not kept.
 */
public final class ValidatedCredential {

    private final Credential credential;

    private final CipherSuite cipherSuite;

    public ValidatedCredential(Credential credential, String hostName, CipherSuite cipherSuite) {
        this.credential = credential;
        this.cipherSuite = cipherSuite;
    }

    /**
     * @return the certificate chain, leaf first.
     */
    public X509Certificate[] getCertificateChain() {
        // Returns whatever array the credential gives, with no copy made here.
        return credential.getCertificates();
    }

    /**
     * @return the leaf certificate.
     */
    public X509Certificate getCertificate() {
        X509Certificate[] chain = credential.getCertificates();
        // A null or empty chain gives null here rather than an index error.
        return (chain == null || chain.length == 0) ? null : chain[0];
    }

    public PrivateKey getPrivateKey() {
        return credential.getPrivateKey();
    }

    /**
     * @return the JCA algorithm of the private key, e.g. "RSA" or "EC".
     */
    public String getKeyAlgorithm() {
        return credential.getPrivateKey().getAlgorithm();
    }

    public CipherSuite getCipherSuite() {
        return cipherSuite;
    }
}
