package com.rsa.sslj.handshake;

/**
 * TrustManagerFactory of the strict Suite B modes. Its trust managers validate ECDHE_ECDSA
 * chains with the "PKIX-SuiteBTLS" validator and other chains with "PKIX".
 */
public final class PkixTrustManagerFactory2 extends PkixTrustManagerFactory {

    public PkixTrustManagerFactory2(final FipsSslContextConfig contextConfig) {
        super(contextConfig, CertChainTrustManager.VALIDATOR_TYPE_PKIX_SUITE_B_TLS);
    }
}
