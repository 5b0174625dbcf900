/*
 * Trust manager factory SPI that leaves the building of its single X509TrustManager to subclasses,
 * from either a key store or factory parameters. Each engineInit call replaces the previous
 * manager, and nothing is returned before the first one. A static loader reads the default trust
 * store from the standard JSSE system properties. It uses an explicit path if one is set, opens no
 * file for NONE, and otherwise tries jssecacerts, then cacerts, under the Java home.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.SecureClear;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public abstract class TrustManagerFactoryBase extends TrustManagerFactorySpi {

    /**
     * The configuration for this TrustManagerFactory.
     */
    protected final FipsSslContextConfig contextConfig;
    /**
     * Set by either engineInit overload and null until one of them has run.
     */
    private X509TrustManager trustManager;

    public TrustManagerFactoryBase(FipsSslContextConfig contextConfig) {
        this.contextConfig = contextConfig;
    }

    protected abstract X509TrustManager createTrustManager(KeyStore trustStore)
            throws KeyStoreException;

    protected abstract X509TrustManager createTrustManager(ManagerFactoryParameters params)
            throws InvalidAlgorithmParameterException;

    @Override
    public TrustManager[] engineGetTrustManagers() {
        // Before initialisation this is null rather than an empty array; after it, each call
        // returns a new one-element array.
        if (this.trustManager != null) {
            return new TrustManager[] { this.trustManager };
        }
        return null;
    }

    @Override
    public void engineInit(KeyStore ks) throws KeyStoreException {
        this.trustManager = createTrustManager(ks);
    }

    @Override
    public void engineInit(ManagerFactoryParameters params)
            throws InvalidAlgorithmParameterException {
        this.trustManager = createTrustManager(params);
    }

    /**
     * A missing file gives null instead of an error, while a file that exists but cannot be opened
     * raises EngineRuntimeException.
     */
    private static FileInputStream openTrustStream(File trustStoreFile) {
        try {
            if (!trustStoreFile.exists()) {
                return null;
            }
            return new FileInputStream(trustStoreFile);
        } catch (FileNotFoundException e) {
            throw new EngineRuntimeException(e);
        }
    }

    public static KeyStore loadDefaultKeyStore() throws IOException, KeyStoreException,
            NoSuchProviderException, CertificateException, NoSuchAlgorithmException {
        String sep = File.separator;
        String javaHome = System.getProperty("java.home");
        // An unset path means the Java home defaults are used. Provider and password default to
        // empty strings, which later mean the default provider lookup and no password.
        String trustStoreFileName = System.getProperty("javax.net.ssl.trustStore");
        String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType",
                KeyStore.getDefaultType());
        String trustStoreProvider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
        String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword", "");

        FileInputStream fis = null;
        KeyStore trustStore = null;

        // With the path NONE, no file is opened, so fis stays null and the method returns null.
        if (!"NONE".equals(trustStoreFileName)) {
            File trustStoreFile;
            if (trustStoreFileName != null) {
                trustStoreFile = new File(trustStoreFileName);
                // Unlike the default locations, an explicitly named store that does not exist is a
                // hard error.
                if (!trustStoreFile.exists()) {
                    if (Debug.isTrustManager()) {
                        Debug.println("Exception loading trust store from properties:");
                        Debug.println("\tTrust store path: " + trustStoreFileName);
                        Debug.println("\tTrust store type: " + trustStoreType);
                        Debug.println("\tTrust store provider: " + trustStoreProvider);
                    }

                    throw new SecurityException(
                            "Default TrustStore specified by the javax.net.ssl.trustStore property could not be found.");
                }
            } else {
                // jssecacerts takes precedence, and cacerts is tried only when jssecacerts is
                // absent; if neither exists, fis stays null and the result is null.
                trustStoreFile = new File(javaHome + sep + "lib" + sep + "security" + sep
                        + "jssecacerts");
                if (!trustStoreFile.exists()) {
                    trustStoreFile = new File(javaHome + sep + "lib" + sep + "security" + sep
                            + "cacerts");
                }
            }

            fis = openTrustStream(trustStoreFile);
            if (Debug.isTrustManager()) {
                String trustStorePath = "";
                // The logged path stays empty when no file could be opened.
                if (fis != null) {
                    trustStorePath = trustStoreFile.getAbsolutePath();
                }
                Debug.println("Trust store: " + trustStorePath);
                Debug.println("Trust store type: " + trustStoreType);
                Debug.println("Trust store provider: " + trustStoreProvider);
            }
        }

        // A store is loaded only when a type is set and a file was opened, so an empty type
        // property also yields a null result.
        if (!trustStoreType.isEmpty() && fis != null) {
            if (trustStoreProvider.isEmpty()) {
                trustStore = KeyStore.getInstance(trustStoreType);
            } else {
                trustStore = KeyStore.getInstance(trustStoreType, trustStoreProvider);
            }
            // An empty password is passed as null, which KeyStore.load takes as having no
            // password.
            char[] trustStorePasswordArr = null;
            if (!trustStorePassword.isEmpty()) {
                trustStorePasswordArr = trustStorePassword.toCharArray();
            }
            trustStore.load(fis, trustStorePasswordArr);
            // The password copy is cleared as soon as loading finishes.
            SecureClear.clear(trustStorePasswordArr);
        }

        if (fis != null) {
            fis.close();
        }

        return trustStore;
    }

}
