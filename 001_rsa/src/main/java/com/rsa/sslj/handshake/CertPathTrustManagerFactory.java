/*
 * Builds the X509TrustManager that the factory base asks for. It is always a CertChainTrustManager
 * of the X509V1 validator type, with trust taken from either a KeyStore or
 * X509V1ValidatorParameters wrapped in CertPathTrustManagerParameters. The FipsSslContextConfig
 * given to the constructor goes to every trust manager created here.
 */
package com.rsa.sslj.handshake;

import com.rsa.jcp.X509V1ValidatorParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509TrustManager;

public final class CertPathTrustManagerFactory extends TrustManagerFactoryBase {

    /**
     * The configuration is stored by the base class as contextConfig, and both createTrustManager
     * methods reuse it.
     */
    public CertPathTrustManagerFactory(final FipsSslContextConfig contextConfig) {
        super(contextConfig);
    }

    @Override
    protected X509TrustManager createTrustManager(final KeyStore s) throws KeyStoreException {

        // The trust anchors come from the keystore s, and the validator type constant selects the
        // X509V1 checking path of CertChainTrustManager.
        return new CertChainTrustManager(CertChainTrustManager.VALIDATOR_TYPE_X509V1, s, contextConfig);
    }

    @Override
    protected X509TrustManager createTrustManager(final ManagerFactoryParameters x)
            throws InvalidAlgorithmParameterException {

        // Any other parameter type is rejected with InvalidAlgorithmParameterException.
        if (!(x instanceof CertPathTrustManagerParameters)) {
            final String msg = "Parameters must be CertPathTrustManagerParameters";
            throw new InvalidAlgorithmParameterException(msg);
        }
        // getParameters unwraps the CertPathParameters carried by the JSSE wrapper. Only the
        // runtime type of that value is checked before it is used.
        final CertPathParameters certParams = ((CertPathTrustManagerParameters) x).getParameters();

        // The wrapped CertPathParameters must be X509V1ValidatorParameters. Other validator
        // parameter types are refused rather than adapted.
        if (!(certParams instanceof X509V1ValidatorParameters)) {
            final String msg = "Encapsulated parameters must be X509V1ValidatorParameters";
            throw new InvalidAlgorithmParameterException(msg);
        }

        // Built with the same validator type and configuration as the keystore variant. Only
        // the source of trust differs.
        return new CertChainTrustManager(CertChainTrustManager.VALIDATOR_TYPE_X509V1, certParams, contextConfig);
    }
}
