// Stand-in for the outside crypto library (not available here): only what 001_rsa calls; the work
// is handed on to the JDK's own providers.
package com.rsa.jsafe.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/** Public and private key checks (EC over prime fields, DH, RSA). Other key types are refused. */
public final class Assurance {
    private Assurance() {
    }

    public static boolean isValidPublicKey(PublicKey key) throws InvalidKeyException {
        if (key instanceof ECPublicKey) {
            ECParameterSpec params = ((ECPublicKey) key).getParams();
            ECPoint w = ((ECPublicKey) key).getW();
            EllipticCurve curve = params.getCurve();
            ECField field = curve.getField();
            if (!(field instanceof ECFieldFp)) {
                throw new InvalidKeyException("Only prime field curves are checked");
            }
            if (w == ECPoint.POINT_INFINITY) {
                return false;
            }
            BigInteger p = ((ECFieldFp) field).getP();
            BigInteger x = w.getAffineX();
            BigInteger y = w.getAffineY();
            if (x.signum() < 0 || x.compareTo(p) >= 0 || y.signum() < 0 || y.compareTo(p) >= 0) {
                return false;
            }
            // y^2 = x^3 + ax + b (mod p)
            BigInteger right = x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()).mod(p);
            return y.multiply(y).mod(p).equals(right);
        }
        if (key instanceof DHPublicKey) {
            DHParameterSpec params = ((DHPublicKey) key).getParams();
            BigInteger p = params.getP();
            BigInteger y = ((DHPublicKey) key).getY();
            if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
                return false;
            }
            if (params instanceof X942DHParameterSpec && ((X942DHParameterSpec) params).getQ() != null) {
                return y.modPow(((X942DHParameterSpec) params).getQ(), p).equals(BigInteger.ONE);
            }
            return true;
        }
        if (key instanceof RSAPublicKey) {
            BigInteger n = ((RSAPublicKey) key).getModulus();
            BigInteger e = ((RSAPublicKey) key).getPublicExponent();
            return n.testBit(0) && e.compareTo(BigInteger.ONE) > 0 && e.compareTo(n) < 0;
        }
        throw new InvalidKeyException("Unsupported public key type: " + key.getAlgorithm());
    }

    public static boolean isValidPrivateKey(PrivateKey key) throws InvalidKeyException {
        if (key instanceof ECPrivateKey) {
            BigInteger s = ((ECPrivateKey) key).getS();
            return s.signum() > 0 && s.compareTo(((ECPrivateKey) key).getParams().getOrder()) < 0;
        }
        if (key instanceof DHPrivateKey) {
            BigInteger x = ((DHPrivateKey) key).getX();
            BigInteger p = ((DHPrivateKey) key).getParams().getP();
            return x.compareTo(BigInteger.ONE) > 0 && x.compareTo(p.subtract(BigInteger.ONE)) < 0;
        }
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            return k.getPrimeP().multiply(k.getPrimeQ()).equals(k.getModulus());
        }
        if (key instanceof RSAPrivateKey) {
            BigInteger d = ((RSAPrivateKey) key).getPrivateExponent();
            return d.signum() > 0 && d.compareTo(((RSAPrivateKey) key).getModulus()) < 0;
        }
        throw new InvalidKeyException("Unsupported private key type: " + key.getAlgorithm());
    }
}
