/*
 * Builds an SSL context whose key and trust managers come only from the javax.net.ssl system
 * properties and the default trust store, and sets them once in the constructor. The constructor
 * runs createKeyManagers and then createTrustManagers, and passes both arrays to the superclass
 * engineInit with a null SecureRandom. The overriding engineInit rejects every later call, so this
 * configuration cannot be replaced. Key store failures are wrapped in EngineRuntimeException,
 * while trust store failures propagate as their checked types.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * SSLContextSpi implementation initialized from the default javax.net.ssl system properties.
 */
public class DefaultSSLContextSpi extends SSLContextImpl {

    public DefaultSSLContextSpi(FipsSslContextConfig config) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, KeyManagementException {
        super(config);
        try {
            if (Debug.isDefaultCtx()) {
                Debug.println("Default SSLContext initialization");
            }
            // super.engineInit is called directly because this class's own engineInit always
            // throws. Java evaluates the arguments left to right, so a key store failure stops
            // initialization before the trust store is read.
            super.engineInit(createKeyManagers(config), createTrustManagers(config), null);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException |
                NoSuchProviderException | KeyManagementException e) {
            if (Debug.isDefaultCtx()) {
                Debug.println("Exception while initializing default context" + e.getMessage());
            }
            throw e;
        }
    }

    @Override
    public void engineInit(KeyManager[] kms, TrustManager[] tms, SecureRandom sr) throws KeyManagementException {
        // SSLContext.init on a context backed by this class reaches this method, so it fails after
        // construction.
        throw new KeyManagementException("Key managers, trust managers already initialized with default settings");
    }

    static KeyManager[] createKeyManagers(FipsSslContextConfig config) throws IOException {
        // ks and password stay null when no key store path is set, and the key manager factory is
        // then initialized with a null store.
        KeyStore ks = null;
        char[] password = null;

        // With the empty-string default, getProperty never returns null here, so an unset property
        // and an empty one both skip loading.
        final String keyStorePath = System.getProperty("javax.net.ssl.keyStore", "");
        String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
        if (Debug.isDefaultCtx()) {
            Debug.println("Key Store: " + keyStorePath);
            Debug.println("Key Store type: " + keyStoreType);
        }

        if (keyStorePath != null && !keyStorePath.isEmpty()) {
            final String keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword", "");
            final String keyStoreProviderName = System.getProperty("javax.net.ssl.keyStoreProvider", "");

            FileInputStream keystoreInputStream;
            try {
                // The stream is opened before the KeyStore instance is created, and the finally
                // block closes it on every path out of the try, including a failing getInstance or
                // load. An IOException from close itself propagates as the declared IOException.
                keystoreInputStream = new FileInputStream(keyStorePath);
            } catch (FileNotFoundException e) {
                throw new EngineRuntimeException(e);
            }

            try {
                // A non-empty provider name selects that provider, and an unknown name surfaces as
                // NoSuchProviderException, wrapped below.
                if (!keyStoreProviderName.isEmpty()) {
                    ks = KeyStore.getInstance(keyStoreType, keyStoreProviderName);
                } else {
                    ks = KeyStore.getInstance(keyStoreType);
                }

                password = keyStorePassword.toCharArray();
                ks.load(keystoreInputStream, password);
                if (Debug.isDefaultCtx()) {
                    Debug.println("Key Store provider: " + ks.getProvider().getName());
                }
            } catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException |
                    KeyStoreException | IOException e) {
                throw new EngineRuntimeException(e);
            } finally {
                keystoreInputStream.close();
            }
        }

        if (Debug.isDefaultCtx()) {
            Debug.println("Initializing key managers");
        }
        try {
            RsaKeyManagerFactory keyManagerFactory = new RsaKeyManagerFactory(config);
            // The same password array that loaded the store is used to recover private keys. A key
            // protected by a different password fails with UnrecoverableKeyException, wrapped
            // below.
            keyManagerFactory.engineInit(ks, password);
            return keyManagerFactory.engineGetKeyManagers();
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
            throw new EngineRuntimeException(e);
        }
    }

    static TrustManager[] createTrustManagers(FipsSslContextConfig config) throws NoSuchAlgorithmException, CertificateException, NoSuchProviderException, KeyStoreException, IOException, KeyManagementException {
        // A null array from SSLContextImpl.createTrustManagers is replaced with a single
        // EmptyTrustManager, so engineInit never receives null trust managers.
        TrustManager[] trustManagers = SSLContextImpl.createTrustManagers(TrustManagerFactoryBase.loadDefaultKeyStore(), config);
        if (trustManagers == null) {
            trustManagers = new TrustManager[]{EmptyTrustManager.INSTANCE};
        }
        return trustManagers;
    }
}
