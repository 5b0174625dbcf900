/*
 * Declares what the handshake needs from a credential. That covers its key material and chain, and
 * how it is indexed: alias, key type, subject names and issuers. It also covers which role owns
 * it, and matchesSuite, which decides whether it can serve a given cipher suite for a peer. Role
 * and AuthType are the enums those accessors return.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public interface Credential
{
    /**
     * The suite is checked against the peer's signature schemes, curves, Suite B mode and issuer
     * list.
     */
    boolean matchesSuite(final CipherSuite suite, final List<SignatureScheme> signatureSchemes, final List<NamedCurve> curves, final SuiteBMode suiteBMode, final Principal[] issuers);
    
    /**
     * The certificate credential built by CredentialFactory returns its alias here.
     */
    String getName();
    
    AuthType getAuthType();
    
    /**
     * The certificate credential built by CredentialFactory always returns 0.
     */
    int getPriority();
    
    /**
     * The certificate credential built by CredentialFactory always returns false.
     */
    boolean isEphemeral();

    /** The key store alias the credential was registered under. */
    String getAlias();

    /** The role the credential serves; UNKNOWN serves both. */
    Role getOwner();

    void setOwner(Role owner);

    /** The key type the credential is indexed by: "RSA", "DSA" or "ECDSA", or "" when none. */
    String getSubjectAlias();

    /** The host names of the leaf certificate, or null. */
    Collection<String> getSubjectNames();

    /** The issuers of the certificates of the chain. */
    Set<X500Principal> getIssuers();

    /**
     * Leaf certificate first, as passed to CredentialFactory.create.
     */
    X509Certificate[] getCertificates();

    PrivateKey getPrivateKey();

    PublicKey getPublicKey();
    
    public static enum Role
    {
        SERVER, 
        CLIENT, 
        UNKNOWN;
    }
    
    /**
     * toString returns the label, so TICKET prints as "Ticket".
     */
    public enum AuthType
    {
        /**
         * Certificate-based credentials, the type CredentialFactory builds.
         */
        PKI("PKI"), 
        PSK("PSK"), 
        TICKET("Ticket");
        
        private final String label;
        
        private AuthType(final String label) {
            this.label = label;
        }
        
        public String getLabel() {
            return this.label;
        }
        
        @Override
        public String toString() {
            return this.label;
        }
    }
}
