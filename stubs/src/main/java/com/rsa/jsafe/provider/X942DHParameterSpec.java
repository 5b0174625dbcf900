// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/** X9.42 Diffie-Hellman parameters: the JDK's p and g plus the subgroup order q. */
public class X942DHParameterSpec extends DHParameterSpec {
    private final BigInteger q;

    public X942DHParameterSpec(BigInteger p, BigInteger g, BigInteger q) {
        super(p, g);
        this.q = q;
    }

    public BigInteger getQ() {
        return q;
    }
}
