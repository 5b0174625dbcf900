/*
 * Key manager factory of the provider. It wraps a key store and password in a single
 * CertAliasKeyManager built with the provider's configuration. Only the key store form of
 * initialization is accepted, and getting managers before initialization is an error.
 */
package com.rsa.sslj.handshake;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * KeyManagerFactory that gives a CertAliasKeyManager holding the private key entries of a key
 * store.
 */
public final class RsaKeyManagerFactory extends KeyManagerFactorySpi {

    private final FipsSslContextConfig config;

    /**
     * Stays null until engineInit(KeyStore, char[]) succeeds. Each later init replaces it.
     */
    private CertAliasKeyManager keyManager;

    public RsaKeyManagerFactory(FipsSslContextConfig config) {
        this.config = config;
    }

    @Override
    public void engineInit(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Any exception from the constructor propagates, and an earlier manager then stays in
        // place.
        keyManager = new CertAliasKeyManager(ks, password, config);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        // Parameter-based initialization is rejected outright, so the key store path is the only
        // one.
        throw new InvalidAlgorithmParameterException("ManagerFactoryParameters are not supported");
    }

    /**
     * @throws IllegalStateException when the factory is not initialized.
     */
    @Override
    public KeyManager[] engineGetKeyManagers() {
        if (keyManager == null) {
            throw new IllegalStateException("KeyManagerFactory not initialized");
        }
        // Every call returns a new array, but all of them hold the same manager instance.
        return new KeyManager[]{keyManager};
    }
}
