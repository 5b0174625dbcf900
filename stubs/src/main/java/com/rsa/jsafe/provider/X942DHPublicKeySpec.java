// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

/** X9.42 Diffie-Hellman public key: the JDK's y, p and g plus the subgroup order q. */
public class X942DHPublicKeySpec extends DHPublicKeySpec {
    private final BigInteger q;

    public X942DHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, BigInteger q) {
        super(y, p, g);
        this.q = q;
    }

    public BigInteger getQ() {
        return q;
    }
}
