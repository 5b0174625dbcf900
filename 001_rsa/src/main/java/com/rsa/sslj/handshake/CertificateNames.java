/*
 * Reads the identity names and the public key size of an X509Certificate. getSubjectNames prefers
 * the DNS and IP entries of subjectAltName and falls back to the subject's CN only when it finds
 * no usable entry. getKeySize chooses the measure by key type and leaves RSA and DH keys to
 * ServerKeyExchange.
 */
package com.rsa.sslj.handshake;

import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Reads the host names and the key size of a certificate.
 */
final class CertificateNames {

    /** subjectAltName GeneralName tags (RFC 5280, 4.2.1.6). */
    private static final int SAN_DNS_NAME = 2;
    private static final int SAN_IP_ADDRESS = 7;

    private CertificateNames() {
    }

    /**
     * Returns the DNS names and IP addresses of the subject alternative name extension. When the
     * extension holds neither, the last common name of the subject is returned (RFC 2818, 3.1).
     *
     * @param cert the certificate.
     * @return the names, possibly empty.
     */
    static List<String> getSubjectNames(X509Certificate cert) {
        List<String> names = new ArrayList<String>();
        try {
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> altName : altNames) {
                    // Each entry is a List with the Integer tag first and the value second. Only
                    // String values are kept, so entries whose value is not a String are skipped
                    // by the check below.
                    int tag = ((Integer) altName.get(0)).intValue();
                    if ((tag == SAN_DNS_NAME || tag == SAN_IP_ADDRESS) && altName.get(1) instanceof String) {
                        names.add((String) altName.get(1));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // Treated as having no alternative names
        }

        // The fallback also runs when the extension exists but holds only other name types, for
        // example only an rfc822Name, or when parsing it failed.
        if (names.isEmpty()) {
            String commonName = null;
            try {
                // Each CN overwrites the one before it, so when a subject has two CNs, the last
                // one returned by getRdns is used.
                for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                    if (rdn.getType().equalsIgnoreCase("CN")) {
                        commonName = rdn.getValue().toString();
                    }
                }
            } catch (InvalidNameException e) {
                // No common name
            }
            if (commonName != null) {
                names.add(commonName);
            }
        }
        return names;
    }

    /**
     * @param cert the certificate.
     * @return the size in bits of the certificate's public key, or -1 when unknown.
     */
    static int getKeySize(X509Certificate cert) {
        PublicKey key = cert.getPublicKey();
        if (key instanceof ECPublicKey) {
            // For EC keys the size is the bit length of the group order, for example 256 for a
            // P-256 key.
            return ((ECPublicKey) key).getParams().getOrder().bitLength();
        }
        // A DSA key whose parameters are null is not measured here; it falls through to the RSA
        // and DH checks.
        if (key instanceof DSAPublicKey && ((DSAPublicKey) key).getParams() != null) {
            return ((DSAPublicKey) key).getParams().getP().bitLength();
        }
        int rsaBits = ServerKeyExchange.getRsaModulusBits(key);
        // A negative RSA result means the key was not measured as RSA, so the DH prime size is
        // tried instead, and that result is returned as it is.
        return (rsaBits >= 0) ? rsaBits : ServerKeyExchange.getDhPrimeBits(key);
    }
}
