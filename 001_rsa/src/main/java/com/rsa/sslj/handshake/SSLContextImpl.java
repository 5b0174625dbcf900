package com.rsa.sslj.handshake;

import com.rsa.jcp.OCSPWithResponseParameters;
import com.rsa.jsafe.crypto.CryptoJVersion;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.RuntimeEnvironment;
import com.rsa.jsse.engine.util.SuiteBChecks;

import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * This is the SSLContextSpi for SSLJ.  It holds the trust/key managers,
 * the client and server session contexts and the cipher suites available
 * to this context.
 */
public class SSLContextImpl extends SSLContextSpi {
    /** Message of the exception thrown when init hasn't been called. */
    private static final String NOT_INITIALIZED_MESSAGE = "SSLContext not initialized";
    
    /** The configuration for this context. */
    private final FipsSslContextConfig config;
    /** The SecureRandom instance. */
    private SecureRandom secureRandom;
    /** The KeyManager instance. */
    private X509KeyManager keyManager;
    private PskKeyManager pskKeyManager;
    /** The TrustManager instance. */
    private X509TrustManager trustManager;
    /** Set to true when init is called. */
    boolean initialized;
    /** The session cache used for storing client sessions. */
    private final SessionCacheContext clientSessionCache;
    /** The session cache used for storing server sessions. */
    private final SessionCacheContext serverSessionCache;
    private CookieManager cookieManager;
    /** The OCSP client that fetches the responses the server staples. */
    private OcspClient ocspClient;
    /** True when the trust manager has no accepted issuers. */
    private boolean noAcceptedIssuers;
    /** True when the default trust managers are used. */
    private boolean defaultTrustManager;
    /** The cipher suites usable with the configured key managers. */
    private List<CipherSuite> serverSuites;
    /** All cipher suites of the configured mode. */
    private List<CipherSuite> supportedSuites;
    /** The algorithm parameter specs set for this context. */
    private AlgorithmParameterSpec[] algorithmParameterSpecs;
    
    /**
     * Constructs a SSLContext for the given configuration.
     * 
     * @param config 
     */
    public SSLContextImpl(FipsSslContextConfig config) {
        // The client and server caches are separate objects built from the same configuration, so
        // sessions stored on one side are never found on the other.
        clientSessionCache = new SessionCacheContext(config);
        serverSessionCache = new SessionCacheContext(config);
        this.config = config;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * This method provides access to the SessionContext object for this
     * SSLContext's client-side session set.
     * </p>
     */
    @Override
    public SSLSessionContext engineGetClientSessionContext() {
        return clientSessionCache;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * This method provides access to the SessionContext object for this
     * SSLContext's server-side session set.
     * </p>
     */
    @Override
    public SSLSessionContext engineGetServerSessionContext() {
        return serverSessionCache;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * <p>This method creates a server socket factory based on this SSLContext.
     * @return The {@code SSLServerSocketFactory} based on this SSLContext.
     * @throw IllegalStateException if the SSLContext is not initialized.</p>
     */
    @Override
    public SSLServerSocketFactory engineGetServerSocketFactory() {
        if (!initialized) {
            throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
        }
        return new TlsServerSocketFactory(this);
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * <p>This method is used to create a SSLSocketFactory from this context.
     * @return The SSLSocketFactory based on this SSLContext.
     * @throw IllegalStateException if the SSLContext is not initialized.</p>
     */
    @Override
    public SSLSocketFactory engineGetSocketFactory() {
        if (!initialized) {
            throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
        }
        return new TlsSocketFactory(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers,
            SecureRandom random) throws KeyManagementException {
        // Cleared first so that if this call fails partway, the factory and engine methods throw
        // IllegalStateException instead of using a half-updated context.
        initialized = false;
        logCryptoVersion();
        
        if (random == null) {
            // Passing null keeps any SecureRandom from an earlier init, including one the caller
            // supplied; a new one is created only when none is set yet.
            seedDefaultRandom();
        } else {
            secureRandom = random;
            if (Debug.isSslCtx()) {
                Debug.println("Using provided SecureRandom");
            }
        }
        
        if (Debug.isSslCtx()) {
            // secureRandom cannot be null here, because seedDefaultRandom either sets it or
            // throws.
            Debug.println("SecureRandom algorithm: " + secureRandom.getAlgorithm());
        }
        
        if (trustManagers != null) {
            // Only the first trust manager is used, and it must be an X509TrustManager or the cast
            // fails.
            trustManager = (X509TrustManager)trustManagers[0];
            defaultTrustManager = false;
        } else {
            // Without supplied trust managers, the first one from the mode-specific default
            // factory is used, built from a null KeyStore.
            trustManager = (X509TrustManager)createTrustManagers(null, config)[0];
            defaultTrustManager = true;
        }
        
        
        // This runs after the choice above, so in a SuiteB mode both supplied and default trust
        // managers must be SuiteB CertChainTrustManagers.
        if (SuiteBChecks.isSuiteBEnabled(config.suiteBMode)) {
            if (!(trustManager instanceof CertChainTrustManager)) {
                throw new InvalidParameterException("In any SuiteB mode one of the SuiteB TrustManagers must be used");
            }
            CertChainTrustManager ctm = (CertChainTrustManager) trustManager;
            if (!ctm.isSuiteB() && !ctm.isSuiteBTls()) {
                throw new InvalidParameterException("In any SuiteB mode one of"
                        + " the SuiteB TrustManagers must be used");
            }
        }
        
        X509Certificate[] issuers = trustManager.getAcceptedIssuers();
        // A null array and an empty array both count as having no accepted issuers; checkTrusted
        // uses this flag for client chains.
        noAcceptedIssuers = (issuers == null || issuers.length == 0);
        
        // Reset so that a repeated init never keeps key managers from an earlier call.
        keyManager = null;
        pskKeyManager = null;
        if (keyManagers != null && keyManagers.length > 0) {
            for(int i =0; i < keyManagers.length; i++) {
                // The first CertAliasKeyManager and the first PskKeyManager win; later ones of the
                // same kind are ignored.
                if(keyManagers[i] instanceof CertAliasKeyManager
                    && keyManager == null) {
                    keyManager = (CertAliasKeyManager) keyManagers[i];
                } else if (keyManagers[i] instanceof PskKeyManager
                        && pskKeyManager == null) {
                    pskKeyManager = (PskKeyManager)keyManagers[i];
                }
            }
            //if no CertAliasKeyManager found check for a normal X509KeyManager
            if(keyManager == null) {
                // Only the first plain X509KeyManager is wrapped. If the array has none,
                // keyManager stays null, and the server suite list then keeps only TLS13 and
                // PSK-based suites.
                for(int i =0; i < keyManagers.length; i++) {
                    if(keyManagers[i] instanceof X509KeyManager) {
                        X509KeyManager kmp = (X509KeyManager)keyManagers[i];
                        keyManager = new CertAliasKeyManager(kmp, config);
                        break;
                    }
                }
            }
        } else {
            try {
                // With no key managers, an empty CertAliasKeyManager is used; any failure building
                // it surfaces as KeyManagementException.
                keyManager = new CertAliasKeyManager(null, null, config);
            } catch (Exception ex) {
                throw new KeyManagementException(ex);
            }
        }
        // Must run after both key managers are set, because the server list is filtered on what
        // they hold.
        serverSuites = buildServerSuites();
        supportedSuites = buildSupportedSuites();

        if (cookieManager != null) {
            // The previous CookieManager is flushed before it is replaced; the new one uses the
            // SecureRandom chosen above.
            cookieManager.flush();
        }
        cookieManager = new CookieManager(secureRandom, config.jceProvider);
        
        // A new OCSP client, with an empty response cache.
        ocspClient = new OcspClient();
        
        // Set only after every step has succeeded.
        initialized = true;
    }
    
    /**
     * Log the version of Crypto/J being used, with a warning when it is
     * older than the minimum recommended version.
     */
    private void logCryptoVersion() {
        if (Debug.isSslCtx()) {
            if (config.jceProvider.getVersion() < 6.261) {
                Debug.println("WARNING: Minimum recommended Crypto-J version is 6.2.6.1"
                        + ", found version: " + CryptoJVersion.getVersionString());
            } else {
                Debug.println("Using Crypto-J version: " + CryptoJVersion.getVersionString());
            }
        }
    }
    
    /**
     * Creates and seeds the default SecureRandom from the Crypto layer,
     * unless one is already set.
     */
    private void seedDefaultRandom() {
        // Keeps an existing SecureRandom, which is how a null random on re-init reuses the earlier
        // one.
        if (secureRandom != null) {
            return;
        }
        if (Debug.isSslCtx()) {
            Debug.println("Initializing default SecureRandom from Crypto layer");
        }
        try {
            secureRandom = SecureRandom.getInstance("DefaultRandom", config.jceProvider);
            
            SecureRandom seeder = JsafeJCE.getSeeder();
            
            // Mixes 20 bytes from the JsafeJCE seeder into the generator; per the SecureRandom
            // contract, setSeed adds to its seed rather than replacing it.
            secureRandom.setSeed(seeder.generateSeed(20));
            
            
        } catch (NoSuchAlgorithmException nsae) {
            // Reported as an unchecked SecurityException, so engineInit does not wrap it in
            // KeyManagementException.
            throw new SecurityException(nsae);
        }
        if (Debug.isSslCtx()) {
            Debug.println("Finished seeding default SecureRandom");
        }
    }
    
    /**
     * returns the FIPSSslContextConfig.
     */
    public FipsSslContextConfig getConfig() {
        return config;
    }
    
    /**
     * This creates the TrustManager array used to initialize the context.  In
     * a SuiteB mode a SuiteB trust manager factory matching the enforcement
     * level is used, otherwise the CertPathTrustManagerFactory is used.
     */
    static TrustManager[] createTrustManagers(KeyStore ks, FipsSslContextConfig cfg) throws KeyManagementException {
        try {
            if (Debug.isSslCtx()) {
                Debug.println("Initializing trust managers");
            }
            TrustManagerFactoryBase tmf;
            // Determine the DefaultTrustManager to use, depends on enabling SuiteB
            // and the StrictMode or RelaxMode
            if (SuiteBChecks.isSuiteBEnabled(cfg.suiteBMode)) {
                // Case SuiteB enabled, determine if StrictMode
                if (cfg.suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
                    // Create StrictMode SuiteB PkixTrustManager
                    tmf = new StrictSuiteBTrustManagerFactory(cfg);
                } else {
                    // Create RelaxMode SuiteB PkixTrustManager
                    tmf = new PkixTrustManagerFactory(cfg);
                }
            } else {
                tmf = new CertPathTrustManagerFactory(cfg);
            }
            // A null KeyStore is passed on to the factory unchanged.
            tmf.engineInit(ks);
            return tmf.engineGetTrustManagers();
        } catch (KeyStoreException e) {
            // Only the message of the KeyStoreException is carried over.
            throw new KeyManagementException(e.getMessage());
        }
    }
    
    /**
     * Calls {@code getAcceptedIssuers} on the current X509TrustManager.
     * 
     * @return an array of X509Certificates.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
    
    /**
     * Calls {@code getCertificateChain} on the X509KeyManager.
     * @param alias the alias used.
     * @return an array of X509Certificates
     */
    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager.getCertificateChain(alias);
    }
    
    /*
     * Calls {@code getPublicKey} on the CertAliasKeyManager (can return null)
     * @param alias the alias used.
     * @return the public key
     */
    public PublicKey getPublicKey(String alias){
        // After engineInit, keyManager is either a CertAliasKeyManager or null, which this cast
        // relies on.
        return ((CertAliasKeyManager)keyManager).getPublicKey(alias);
    }
    
    /**
     * Calls {@code getPrivateKey} on the X509KeyManager (can return null)
     */
    public PrivateKey getPrivateKey(String alias) {
        return keyManager.getPrivateKey(alias);
    }
    
    /**
     * This method accesses the SecureRandom object that was supplied or
     * created when initializing this SSLContext.
     */
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }
    
    public CookieManager getCookieManager() {
        return cookieManager;
    }
    
    /**
     * This returns the {@code OcspClient}.
     * @return the OCSP client, {@code OcspClient}.
     */
    public OcspClient getOcspClient() {
        return ocspClient;
    }
    /**
     * Sets the OCSP client to a specified {@code OcspClient}.
     * @param client
     */
    public void setOcspClient(OcspClient client) {
        this.ocspClient = client;
    }
    
    /**
     * Same check without OCSP parameters.
     */
    public void checkTrusted(X509Certificate[] chain, String authType,
            RecordLayer connection, boolean isServer) throws
            java.security.cert.CertificateException {
        checkTrusted(chain, authType, connection, isServer, null);
    }
    
    /*
     * Validates the peer's certificate chain with the trust manager.
     */
    public void checkTrusted(X509Certificate[] chain, String authType,
            RecordLayer connection, boolean isServer, OCSPWithResponseParameters ocspParams)
                                        throws CertificateException {
        // The connection must be an SSLEngineImpl.
        SSLEngineImpl engine = (SSLEngineImpl) connection;
        // isServer means the chain was sent by a server, so the server-side check applies.
        if (isServer) {
            if (trustManager instanceof CertChainTrustManager) {
                CertChainTrustManager ctm = (CertChainTrustManager) trustManager;
                // The trust manager is shared by every connection of this context; the OCSP
                // parameters are set immediately before each check.
                ctm.setOcspParameters(ocspParams);
                ctm.checkServerTrusted(chain, authType, engine);
            } else {
                trustManager.checkServerTrusted(chain, authType);
            }
        } else {
            /* The client check is skipped only when the trust manager has no
             * accepted issuers and null trust issuers are allowed.
             */
            if (!noAcceptedIssuers || !SecurityProperties.isServerAllowNullTrustIssuer()) {
                if (trustManager instanceof CertChainTrustManager) {
                    CertChainTrustManager ctm = (CertChainTrustManager) trustManager;
                    ctm.setOcspParameters(ocspParams);
                    ctm.checkClientTrusted(chain, authType, engine);
                } else {
                    trustManager.checkClientTrusted(chain, authType);
                }
            }
        }
    }
    
    public X509KeyManager getKeyManager() {
        return keyManager;
    }
    
    public PskKeyManager getPskKeyManager() {
        return pskKeyManager;
    }
    
    public X509TrustManager getTrustManager() {
        return trustManager;
    }
    
    public boolean hasNoAcceptedIssuers() {
        return noAcceptedIssuers;
    }
    
    public boolean isDefaultTrustManager() {
        return defaultTrustManager;
    }
    
    public List<CipherSuite> getServerSuites() {
        return serverSuites;
    }
    
    public List<CipherSuite> getSupportedSuites() {
        return supportedSuites;
    }
    
    /**
     * Builds the suites a server can offer with the current key managers, kept in the order given
     * by suitesForMode. A non-PSK suite is kept if its signature algorithm is TLS13, or if some
     * server alias for that algorithm has both a chain and a private key. Among suites flagged
     * PSK, those with PSK key exchange are kept only with a PskKeyManager, and those without PSK
     * key exchange are kept only without one.
     */
    private List<CipherSuite> buildServerSuites() {
        List<CipherSuite> suites = CipherSuite.suitesForMode(config.fipsMode, config.suiteBMode);
        final List<CipherSuite> usable = new ArrayList<CipherSuite>();
        
        // filter list based on available certs
        final int suiteMax = suites.size();
        for (int i = 0; i < suiteMax; i++) {
            CipherSuite suite = suites.get(i);
            if (!suite.isPsk()) {
                String sa = suite.getSignatureAlg();
                // TLS13 suites need no certificate match here; the comparison ignores case.
                if (sa != null && sa.equalsIgnoreCase("TLS13")) {
                    usable.add(suite);
                    continue;
                }
                // any ready cert will do
                String[] aliases = (keyManager == null) ? null : keyManager.getServerAliases(sa, null);
                if (aliases != null) {
                    for (int a = 0; a < aliases.length; a++) {
                        // A chain alone or a key alone is not enough; both must be present for the
                        // same alias.
                        if (keyManager.getCertificateChain(aliases[a]) != null
                                && keyManager.getPrivateKey(aliases[a]) != null) {
                            // found enough for this suite
                            usable.add(suite);
                            break;
                        }
                    }
                }
            } else if (pskKeyManager != null) {
                if (suite.getKeyExchange().getExchangeType()
                        .equals(KeyExchange.KeyExchangeType.PSK)) {
                    usable.add(suite);
                }
            } else {
                if (!suite.getKeyExchange().getExchangeType()
                        .equals(KeyExchange.KeyExchangeType.PSK)) {
                    usable.add(suite);
                }                
            }
        }
        // The result is also subject to the key-strength filter shared with the supported list.
        filterSuites(usable);
        return usable;
    }
    
    /**
     * All suites of the configured mode, with no key-manager filtering, minus the key-strength
     * filter.
     */
    private List<CipherSuite> buildSupportedSuites() {
        final List<CipherSuite> supported;
        List<CipherSuite> suites = CipherSuite.suitesForMode(config.fipsMode, config.suiteBMode);
        
        supported = new ArrayList<CipherSuite>(suites);
        filterSuites(supported);
        
        return supported;
    }
    
    private void filterSuites(List<CipherSuite> suites) {
        // filter list based on if we support unlimited key size
        if (!RuntimeEnvironment.hasUnlimitedPolicy()) {
            final Iterator<CipherSuite> i = suites.iterator();
            
            while (i.hasNext()) {
                final CipherSuite suite = i.next();
                
                // Without the unlimited policy, any suite of 256 bits or more is dropped; for
                // example, a 256-bit suite is removed and a 128-bit suite is kept.
                if (suite.getKeyStrengthBits() >= 256) {
                    i.remove();
                }
            }
        }
    }
    
    public void setAlgorithmParameterSpecs(
            AlgorithmParameterSpec[] algorithmParameterSpecs) {
        // The array is stored as given, so later changes by the caller are visible here.
        this.algorithmParameterSpecs = algorithmParameterSpecs;
    }
    
    public AlgorithmParameterSpec[] getAlgorithmParameterSpecs() {
        return algorithmParameterSpecs;
    }
    
    /**
     * Creates a new SSLEngine based on this SSLContext for SSL communications.
     * @return a new SSLEngine.
     */
    @Override
    protected SSLEngine engineCreateSSLEngine() {
        if (!initialized) {
            throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
        }
        return new SSLEngineImpl(this);
    }
    
    /**
     * Creates a new {@code SSLEngine} based on this SSLContext for SSL communications.
     * @param host the host receiving SSL connections for this engine.
     * @param port the port receiving connections for this engine.
     * @return a new SSLEngine.
     */
    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        if (!initialized) {
            throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
        }
        SSLEngineImpl engine = new SSLEngineImpl(this);
        // Only this overload records the peer host and port on the engine.
        engine.setPeer(host, port);
        return engine;
    }
    
}
