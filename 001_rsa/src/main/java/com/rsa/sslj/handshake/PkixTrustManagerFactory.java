/*
 * Creates CertChainTrustManager instances for a validator type fixed at construction, either from
 * a KeyStore or from wrapped certification path parameters. The public constructor fixes the Suite
 * B PKIX type, and the package-private constructor lets other code in the package choose another
 * type.
 */
package com.rsa.sslj.handshake;

import com.rsa.jcp.CertPathWithOCSPParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManagerFactory of the relaxed (not strict) Suite B modes. Its trust managers validate
 * ECDHE_ECDSA chains with the "PKIX-SuiteB" validator and other chains with "PKIX".
 */
public class PkixTrustManagerFactory extends TrustManagerFactoryBase {

    private final int validationType;

    public PkixTrustManagerFactory(final FipsSslContextConfig contextConfig) {
        this(contextConfig, CertChainTrustManager.VALIDATOR_TYPE_PKIX_SUITE_B);
    }

    PkixTrustManagerFactory(final FipsSslContextConfig contextConfig, int validationType) {
        super(contextConfig);
        this.validationType = validationType;
    }

    @Override
    protected X509TrustManager createTrustManager(final KeyStore s) throws KeyStoreException {
        return new CertChainTrustManager(validationType, s, contextConfig);
    }

    @Override
    protected X509TrustManager createTrustManager(final ManagerFactoryParameters x)
            throws InvalidAlgorithmParameterException {
        // Only CertPathTrustManagerParameters are accepted, and their inner parameters must be
        // PKIXParameters or CertPathWithOCSPParameters. Anything else, including null, is rejected
        // with InvalidAlgorithmParameterException before a manager is built.
        if (!(x instanceof CertPathTrustManagerParameters)) {
            throw new InvalidAlgorithmParameterException("Parameters must be CertPathTrustManagerParameters");
        }
        final CertPathParameters certParams = ((CertPathTrustManagerParameters) x).getParameters();

        if (!(certParams instanceof PKIXParameters) && !(certParams instanceof CertPathWithOCSPParameters)) {
            throw new InvalidAlgorithmParameterException(
                    "Encapsulated parameters must be PKIXParameters or CertPathWithOCSPParameters");
        }
        // The fixed validator type and the factory's context configuration are passed into the new
        // manager along with the parameters.
        return new CertChainTrustManager(validationType, certParams, contextConfig);
    }
}
