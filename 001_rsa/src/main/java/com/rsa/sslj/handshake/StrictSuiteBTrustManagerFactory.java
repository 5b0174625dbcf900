/*
 * Gives the strict Suite B modes their trust-manager setup by passing the context configuration
 * and the PKIX Suite B TLS validator type to the PKIX base factory.
 */
package com.rsa.sslj.handshake;

/**
 * TrustManagerFactory of the strict Suite B modes. Its trust managers validate ECDHE_ECDSA
 * chains with the "PKIX-SuiteBTLS" validator and other chains with "PKIX".
 */
public final class StrictSuiteBTrustManagerFactory extends PkixTrustManagerFactory {

    public StrictSuiteBTrustManagerFactory(final FipsSslContextConfig contextConfig) {
        super(contextConfig, CertChainTrustManager.VALIDATOR_TYPE_PKIX_SUITE_B_TLS);
    }
}
