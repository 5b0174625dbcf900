/*
 * Decides whether a peer's X.509 certificate chain is trusted for TLS, on both the client and the
 * server side. A constructor loads trust anchors from a key store, or takes the caller's path
 * parameters, and then initValidators picks validators for the validation type. When no parameters
 * were given, initValidators also builds them from the anchors. The socket and engine check
 * variants can first match the host name and the disabled-algorithm constraints, and then call the
 * two-argument check. That check tests authType against the leaf's key usage or key algorithm
 * before validatePath. validatePath checks RSA keys, cuts the chain at the first trusted
 * certificate, may build a PKIX path, and runs the Suite B or the general validator. The
 * trusted-certificate array is filled once at construction and is read both when cutting paths and
 * when checking CA constraints.
 */
package com.rsa.sslj.handshake;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.OCSPWithResponseParameters;
import com.rsa.jcp.X509V1ValidatorParameters;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.sslj.handshake.AlgorithmConstraint.CaConstraint;
import com.rsa.sslj.handshake.AlgorithmConstraint.DateConstraint;
import com.rsa.sslj.handshake.AlgorithmConstraint.KeySizeConstraint;
import com.rsa.sslj.handshake.AlgorithmConstraint.UsageConstraint;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;

public class CertChainTrustManager extends X509ExtendedTrustManager {
	/**
	 * Security property read in initValidators. Boolean.parseBoolean maps an unset (null) value,
	 * or anything but a case-insensitive true, to false. False turns revocation checking off in
	 * parameters built from trust anchors.
	 */
	private static final String OCSP_ENABLE_PROPERTY = "ocsp.enable";
	
	/**
	 * Indices into the boolean array returned by X509Certificate.getKeyUsage, in X.509 KeyUsage
	 * bit order: 0 is digitalSignature, 2 is keyEncipherment and 4 is keyAgreement. They are read
	 * through isKeyUsageSet.
	 */
	static final int USAGE_DIGITAL_SIGNATURE = 0;
	private static final int USAGE_KEY_ENCIPHERMENT = 2;
	public static final int USAGE_KEY_AGREEMENT = 4;
	
	/**
	 * Bounds that checkRsaKeys applies to every RSA key in a chain: the modulus must be 384 to
	 * 16384 bits inclusive and the public exponent at most 24 bits. So 65537 (17 bits) passes and
	 * 2^24 (25 bits) fails.
	 */
	private static final int MIN_RSA_MODULUS_BITS = 384;
	private static final int MAX_RSA_MODULUS_BITS = 16384;
	private static final int MAX_RSA_EXPONENT_BITS = 24;
	private static final String CONSTRAINTS_SATISFIED_MESSAGE = "Certificate chain conforms with the disabled algorithm constraints";
	
    private final Provider provider;
    /**
     * Not final because the second constructor reads the anchors from the caller's parameters
     * after initValidators has run. getAcceptedIssuers reads this set on every call.
     */
    private Set<TrustAnchor> trustAnchors;
    /**
     * Copy of the anchors' certificates in the set's iteration order, filled once in each
     * constructor. validatePath searches it to cut the chain, and checkNotTrustAnchor searches it
     * for CA constraints.
     */
    private final X509Certificate[] trustedCerts;
    /**
     * authType groups that choose which key usage bit checkServerTrusted requires of the leaf.
     * Plain RSA needs key encipherment, the ephemeral types and UNKNOWN need digital signature,
     * and static Diffie-Hellman and ECDH need key agreement; any other authType is rejected.
     */
    private static final Collection<String> SIGNATURE_AUTH_TYPES = Arrays.asList("RSA", "DHE_DSS", "DHE_RSA", "ECDHE_ECDSA", "ECDHE_RSA", "UNKNOWN");
    private static final Collection<String> RSA_AUTH_TYPES = Arrays.asList("RSA");
    private static final Collection<String> KEY_AGREEMENT_AUTH_TYPES = Arrays.asList("DiffieHellman_DSA", "DiffieHellman_RSA", "ECDH_ECDSA", "ECDH_RSA");
    
    /**
     * Values for validationType. initValidators maps each value to validator algorithm names and
     * throws for any other value.
     */
    static final int VALIDATOR_TYPE_X509V1 = 0;
    static final int VALIDATOR_TYPE_PKIX = 1;
    static final int VALIDATOR_TYPE_PKIX_SUITE_B = 2;
    static final int VALIDATOR_TYPE_PKIX_SUITE_B_TLS = 3;
    
    /**
     * Matches text that contains a colon, or text made only of digits and dots, including the
     * empty string. matchHostName compares such certificate names as addresses rather than label
     * by label.
     */
    private static final Pattern HOST_IP_PATTERN = Pattern.compile(".*:.*|^[0-9.]*$"); // IPv6 or IPv4 address
    
    /**
     * Loaded once when the class is initialized and shared by every instance;
     * checkAlgorithmConstraints reads it.
     */
    private static final DisabledAlgorithmParser algorithmConstraints = SecurityProperties.getCertpathDisabledAlgorithms();

    private final int validationType;
    
    private CertPathParameters parameters; // Either PKIXParameters, X509V1ValidatorParameters or CertPathWithOCSPParameters
    
    private CertificateFactory certFactory;
    /**
     * For the X509V1 and PKIX types, pkixValidator and suiteBValidator name the same instance;
     * they differ only for the two Suite B types. pathBuilder is set only for the PKIX type.
     */
    private CertPathValidator pkixValidator;
    private CertPathBuilder pathBuilder;
    private CertPathValidator suiteBValidator;
    
    /**
     * When set, validatePath wraps the stored parameters with these on each validation instead of
     * changing the stored parameters. Setting null stops the wrapping.
     */
    private OCSPWithResponseParameters ocspParameters;
    
    /**
     * Uses the given key store, or the default one when none is given. If loading the default
     * store or reading its anchors throws, the anchor set is empty. The anchors must exist before
     * initValidators, which builds parameters from them because parameters is still null here.
     */
    protected CertChainTrustManager(int validationType, KeyStore trustedCertsKeyStore, FipsSslContextConfig contextConfig) throws KeyStoreException {
        provider = contextConfig.jceProvider;
        this.validationType = validationType;
        
        initCertFactory();

        if (trustedCertsKeyStore == null) {
            try {
                trustedCertsKeyStore = TrustManagerFactoryBase.loadDefaultKeyStore();
                trustAnchors = loadTrustAnchors(trustedCertsKeyStore);
            } catch (Exception e) {
                // Ignore, just return empty set of trust anchors
                trustAnchors = Collections.emptySet();
            }
        } else {
            trustAnchors = loadTrustAnchors(trustedCertsKeyStore);
        }
        
        TrustAnchor[] trustAnchorArray = trustAnchors.toArray(new TrustAnchor[0]);
        trustedCerts = new X509Certificate[trustAnchorArray.length];
        for (int i = 0; i < trustAnchorArray.length; i++) {
            trustedCerts[i] = trustAnchorArray[i].getTrustedCert();
        }

        initValidators();
    }
    
    /**
     * Keeps the caller's parameters as given. Because parameters is not null, initValidators only
     * creates the validators and leaves parameters unchanged. The anchors are then read from the
     * parameters: CertPathWithOCSPParameters is unwrapped to its inner PKIXParameters, and any
     * other non-PKIX type is cast to X509V1ValidatorParameters.
     */
    protected CertChainTrustManager(int validationType, CertPathParameters args, FipsSslContextConfig contextConfig) {
        if (args != null) {
            this.parameters = args;
        } else {
            throw new IllegalArgumentException("CertPathParameters must be set");
        }
        provider = contextConfig.jceProvider;
        this.validationType = validationType;
        
        initCertFactory();
        
        initValidators();
        
        if (this.parameters instanceof PKIXParameters) {
            trustAnchors = ((PKIXParameters) this.parameters).getTrustAnchors();
        } else if (this.parameters instanceof CertPathWithOCSPParameters) {
            CertPathWithOCSPParameters params = (CertPathWithOCSPParameters) args;
            if (params.getCertPathParameters() instanceof PKIXParameters) {
                trustAnchors = ((PKIXParameters) params.getCertPathParameters()).getTrustAnchors();
            }
        } else {
            trustAnchors = ((X509V1ValidatorParameters) this.parameters).getTrustAnchors();
        }
        
        TrustAnchor[] taArray = trustAnchors.toArray(new TrustAnchor[0]);
        trustedCerts = new X509Certificate[taArray.length];
        for (int i = 0; i < taArray.length; i++) {
            trustedCerts[i] = taArray[i].getTrustedCert();
        }
    }
    
    public void setOcspParameters(OCSPWithResponseParameters params) {
        ocspParameters = params;
    }
    
    public boolean isSuiteBTls() {
        return validationType == VALIDATOR_TYPE_PKIX_SUITE_B_TLS;
    }
    
    public boolean isSuiteB() {
        return validationType == VALIDATOR_TYPE_PKIX_SUITE_B;
    }
    
    /**
     * Every certificate conversion, path generation and anchor load goes through this factory from
     * the configured provider. If creating it fails, only the message is kept, in an unchecked
     * EngineRuntimeException.
     */
    private void initCertFactory() {
        try {
            certFactory = CertificateFactory.getInstance("X.509", provider);
        } catch (Exception e) {
            throw new EngineRuntimeException(e.getMessage());
        }
    }

    /**
     * Works on a local copy of parameters and stores it back only after the switch. So parameters
     * is replaced only when it was null and at least one anchor exists, and with no anchors it
     * stays null. Any failure, including the unknown-type exception from the default branch, is
     * caught below and wrapped once more in EngineRuntimeException.
     */
    private void initValidators() {
        try {
            CertPathParameters myParams = parameters;
            
            switch (validationType) {

            case VALIDATOR_TYPE_X509V1: {
                // X.509V1 serves as both validators, so the authType split in validatePath makes
                // no difference for this type.
                pkixValidator = suiteBValidator = CertPathValidator.getInstance("X.509V1", provider);
                if (myParams == null && trustAnchors != null && !trustAnchors.isEmpty()) {
                    myParams = new X509V1ValidatorParameters(trustAnchors);
                    // Revocation checking is disabled unless OCSP is enabled.
                    if (!Boolean.parseBoolean(Security.getProperty(OCSP_ENABLE_PROPERTY))) {
                        ((X509V1ValidatorParameters) myParams).setRevocationEnabled(false);
                    }
                }
                break;
            }

            case VALIDATOR_TYPE_PKIX: {
                pkixValidator = suiteBValidator = CertPathValidator.getInstance("PKIX", provider);
                // Only this type gets a builder, so validatePath tries path building only here.
                pathBuilder = CertPathBuilder.getInstance("PKIX", provider);
                if (myParams == null && trustAnchors != null && !trustAnchors.isEmpty()) {
                    myParams = new PKIXParameters(trustAnchors);
                    // Revocation checking is disabled unless OCSP is enabled.
                    if (!Boolean.parseBoolean(Security.getProperty(OCSP_ENABLE_PROPERTY))) {
                        ((PKIXParameters) myParams).setRevocationEnabled(false);
                    }
                }
                break;
            }

            case VALIDATOR_TYPE_PKIX_SUITE_B: {
                // The Suite B validator takes ECDHE_ECDSA chains and the general PKIX validator
                // takes every other chain.
                suiteBValidator = CertPathValidator.getInstance("PKIX-SuiteB", provider);
                pkixValidator = CertPathValidator.getInstance("PKIX", provider);
                if (myParams == null && trustAnchors != null && !trustAnchors.isEmpty()) {
                    myParams = new PKIXParameters(trustAnchors);
                    // Revocation checking is disabled unless OCSP is enabled.
                    if (!Boolean.parseBoolean(Security.getProperty(OCSP_ENABLE_PROPERTY))) {
                        ((PKIXParameters) myParams).setRevocationEnabled(false);
                    }
                }
                break;
            }

            case VALIDATOR_TYPE_PKIX_SUITE_B_TLS: {
                suiteBValidator = CertPathValidator.getInstance("PKIX-SuiteBTLS", provider);
                pkixValidator = CertPathValidator.getInstance("PKIX", provider);
                if (myParams == null && trustAnchors != null && !trustAnchors.isEmpty()) {
                    myParams = new PKIXParameters(trustAnchors);
                    // Revocation checking is disabled unless OCSP is enabled.
                    if (!Boolean.parseBoolean(Security.getProperty(OCSP_ENABLE_PROPERTY))) {
                        ((PKIXParameters) myParams).setRevocationEnabled(false);
                    }
                }
                break;
            }

            default:
                throw new EngineRuntimeException("validateType provided has unknown values");
            }
            
            parameters = myParams;
            logTrustAnchors();
        } catch (Exception e) {
            throw new EngineRuntimeException(e);
        }
    }
    
    /**
     * Runs only with trust-manager debugging on. It prints whether revocation is enabled, and each
     * anchor certificate's subject, issuer, key algorithm and serial number. The inner parameters
     * of CertPathWithOCSPParameters are cast to PKIXParameters.
     */
    private void logTrustAnchors() {
        if (!Debug.isTrustManager()) {
            return;
        }
        
        if (parameters == null) {
            return;
        }
        
        Set<TrustAnchor> myAnchors;
        boolean revocationEnabled;
        
        if (parameters instanceof PKIXParameters) {
            PKIXParameters pkixParameters = (PKIXParameters) parameters;
            myAnchors = pkixParameters.getTrustAnchors();
            revocationEnabled = pkixParameters.isRevocationEnabled();
        } else if (parameters instanceof CertPathWithOCSPParameters) {
            PKIXParameters pkixParameters = (PKIXParameters) ((CertPathWithOCSPParameters) parameters).getCertPathParameters();
            myAnchors = pkixParameters.getTrustAnchors();
            revocationEnabled = pkixParameters.isRevocationEnabled();
        } else {
            X509V1ValidatorParameters x509ValidatorParameters = (X509V1ValidatorParameters) parameters;
            myAnchors = x509ValidatorParameters.getTrustAnchors();
            revocationEnabled = x509ValidatorParameters.isRevocationEnabled();
        }
        
        Debug.println("Initializing trust manager...");
        Debug.println("Certificate revocation checking is " + (revocationEnabled ? "" : "not ") + "enabled");
        
        if (myAnchors != null) {
            for (TrustAnchor anchor : myAnchors) {
                final X509Certificate trustedCert = anchor.getTrustedCert();
                if (trustedCert != null) {
                    Debug.println("Adding trusted certificate:");
                    Debug.println(" Subject: " + trustedCert.getSubjectX500Principal().getName());
                    Debug.println(" Issuer: " + trustedCert.getIssuerX500Principal().getName());
                    Debug.println(" Algorithm: " + trustedCert.getPublicKey().getAlgorithm());
                    Debug.println(" Serial Number: " + trustedCert.getSerialNumber().toString());
                }
            }
        }
    }

    /**
     * Makes one anchor per alias. A trusted-certificate entry gives its certificate, and a key
     * entry gives the first certificate of its chain. Non-X.509 certificates, empty chains and
     * certificates for which CertificateUtil.convertCertificate returns null are skipped.
     */
    private Set<TrustAnchor> loadTrustAnchors(KeyStore trustedCertsKeyStore) throws KeyStoreException {
        Set<TrustAnchor> result = new HashSet<TrustAnchor>();

        for (final Enumeration<String> e = trustedCertsKeyStore.aliases(); e.hasMoreElements();) {
            final String alias = e.nextElement();

            Certificate certificate = null;
            if (trustedCertsKeyStore.isCertificateEntry(alias)) {
                certificate = trustedCertsKeyStore.getCertificate(alias);
            } else if (trustedCertsKeyStore.isKeyEntry(alias)) {
                Certificate[] chain = trustedCertsKeyStore.getCertificateChain(alias);
                if (chain != null && chain.length > 0) {
                    certificate = chain[0];
                }
            }

            if (certificate instanceof X509Certificate) {
                X509Certificate x509cert = (X509Certificate) certificate;
                X509Certificate cert = CertificateUtil.convertCertificate(x509cert, certFactory);

                if (cert != null) {
                    // Trust anchor without name constraints
                    TrustAnchor ta = new TrustAnchor(cert, null);
                    result.add(ta);
                }
            }
        }

        return result;
    }
    
    /**
     * RSA keys are checked over the whole received chain before any trust decision, so a trusted
     * leaf with an out-of-range key is still rejected.
     */
    private void validatePath(X509Certificate[] chain, final String authType) throws CertificateException {
        X509Certificate[] x509certs = CertificateUtil.convertCertificates(chain, certFactory);

        checkRsaKeys(x509certs);

        // If any certificate in the chain is in the trusted set, stop at that
        // point and ignore the rest
        boolean chainContainsTrustAnchor = false;
        int trustAnchorCertIndex = 0;

        // Scans from the leaf and stops at the first certificate equal to any trusted one.
        // Example: for the chain [leaf, intermediate, root] with the root trusted, the index is 2,
        // so the path to validate is [leaf, intermediate].
        for (int certIndex = 0; certIndex < x509certs.length && !chainContainsTrustAnchor; certIndex++) {
            for (int trustedCertIndex = 0; trustedCertIndex < trustedCerts.length; trustedCertIndex++) {
                if (x509certs[certIndex].equals(trustedCerts[trustedCertIndex])) {
                    chainContainsTrustAnchor = true;
                    trustAnchorCertIndex = certIndex;
                    break;
                }
            }
        }

        CertPath certPath = null;
        if (chainContainsTrustAnchor) {
            if (trustAnchorCertIndex == 0) {
                // Leaf certificate itself is trusted, skip validation
                return;
            }
            
            // copyOfRange excludes the end index, so the trusted certificate stays out of the
            // path; the validator finds it among the anchors.
            certPath = certFactory.generateCertPath(Arrays.asList(Arrays.copyOfRange(x509certs, 0, trustAnchorCertIndex)));
        } else {
            // pathBuilder is created only for the PKIX type. The path is built for the peer's leaf,
            // from the received chain and any stores the builder parameters name. If building fails
            // (parameters that aren't builder parameters too) or is not attempted, the chain is
            // validated as received.
            if (validationType == VALIDATOR_TYPE_PKIX) {
                try {
                    // The clone leaves the shared parameters unchanged while the target and the
                    // store are set for this one build.
                    PKIXBuilderParameters builderParameters = (PKIXBuilderParameters) ((PKIXBuilderParameters) parameters).clone();
                    X509CertSelector target = new X509CertSelector();
                    target.setCertificate(x509certs[0]);
                    builderParameters.setTargetCertConstraints(target);
                    // The received certificates become a Collection store, so the builder can
                    // reorder them, skip extra ones and end at any anchor.
                    builderParameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(x509certs))));
                    PKIXCertPathBuilderResult buildResult = (PKIXCertPathBuilderResult) pathBuilder.build(builderParameters);
                    certPath = buildResult.getCertPath();
                } catch (Exception e) {}
            }
            
            if (certPath == null) {
                // Falls back to the chain in received order, leaf first, with every received
                // certificate kept.
                certPath = certFactory.generateCertPath(Arrays.asList(x509certs));
            }
        }
        
        CertPathParameters validationParameters = parameters;
        if (ocspParameters != null) {
            // If OCSP parameters are set, use them for revocation checking
            if (Debug.isTrustManager()) {
                Debug.println("Certificate path validation includes OCSP parameters for revocation checking.");
            }
            validationParameters = new CertPathWithOCSPParameters(parameters, ocspParameters);
        }

        try {
            // Only an authType of exactly ECDHE_ECDSA picks suiteBValidator; every other authType
            // uses pkixValidator.
            if (authType.equals("ECDHE_ECDSA")) {
                suiteBValidator.validate(certPath, validationParameters);
            } else {
                pkixValidator.validate(certPath, validationParameters);
            }
        } catch (Exception ex) {
            if (Debug.isTrustManager()) {
                @SuppressWarnings("unchecked")
                final List<X509Certificate> certList = (List<X509Certificate>) certPath.getCertificates();

                Debug.println("Certificate validation failed with message: " + ex.getMessage());
                Debug.println("Cert chain (length " + certList.size() + ") subjects:");
                for (X509Certificate cert : certList) {
                    Debug.println(cert.getSubjectX500Principal().toString());
                }
            }
            // Any validation failure, whatever its type, becomes a CertificateException that
            // carries the original message.
            throw new CertificateException("the certificate chain is not trusted, " + ex.getMessage());
        }
    }
    
    /**
     * Checks run in this order: the chain must be non-empty, then authType must be non-empty, then
     * authType must occur inside the leaf key's algorithm name, then the path is validated. For
     * example, an RSA key accepts RSA and an EC key accepts EC. A failure in any of the first
     * three steps throws IllegalArgumentException, not CertificateException.
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        if (chain != null && chain.length != 0) {
            if (authType != null && !authType.isEmpty()) {
                String algorithm = chain[0].getPublicKey().getAlgorithm();
                if (!algorithm.contains(authType)) {
                    throw new IllegalArgumentException("Invalid authentication type: " + authType);
                }
                
                validatePath(chain, authType);

                if (Debug.isTrustManager()) {
                    // Logs the last certificate of the received chain, which is not necessarily
                    // where the validated path ended.
                    Debug.println("Found trusted certificate: " + chain[chain.length - 1]);
                }
            } else {
                throw new IllegalArgumentException("null or zero-length authentication type");
            }
        } else {
            throw new IllegalArgumentException("null or zero-length certificate chain");
        }
    }

    /**
     * If the SSLSocket has an endpoint identification algorithm set, the leaf is matched against
     * the handshake's peer host, and then the disabled-algorithm constraints are checked as for a
     * client chain. Any other socket, or no algorithm, goes straight to the two-argument check, so
     * the constraints are applied only on this branch.
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, Socket socket) throws CertificateException {
        if (socket instanceof SSLSocket) {
            SSLParameters sslParameters = ((SSLSocket)socket).getSSLParameters();
            String endPointIdentificationAlgorithm = sslParameters.getEndpointIdentificationAlgorithm();
            
            if (endPointIdentificationAlgorithm != null && !endPointIdentificationAlgorithm.isEmpty()) {
                if (!socket.isConnected()) {
                    throw new CertificateException("Socket not connected");
                }
                // The host the connection was made for, never a reverse lookup of the peer's address
                SSLSession handshakeSession = ((SSLSocket)socket).getHandshakeSession();
                if (handshakeSession == null) {
                    throw new CertificateException("No handshake session");
                }
                matchHostName(chain[0], handshakeSession.getPeerHost(), endPointIdentificationAlgorithm);
                if (Debug.isTrustManager()) {
                    Debug.println("Client name in leaf certificate matches host name " + handshakeSession.getPeerHost());
                }
                
                checkAlgorithmConstraints(chain, true);
                if (Debug.isTrustManager()) {
                    Debug.println(CONSTRAINTS_SATISFIED_MESSAGE);
                }
            }
        } 
        
        checkClientTrusted(chain, authType);
    }

    /**
     * Works like the socket variant but uses the engine's session and peer host. A null engine
     * goes straight to the two-argument check.
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, SSLEngine sslEngine) throws CertificateException {
        if (sslEngine != null) {
            SSLParameters sslParameters = sslEngine.getSSLParameters();
            String endPointIdentificationAlgorithm = sslParameters.getEndpointIdentificationAlgorithm();
            
            if (endPointIdentificationAlgorithm != null && !endPointIdentificationAlgorithm.isEmpty()) {
                if (sslEngine.getSession() == null) {
                    throw new CertificateException("Session not in use");
                }
                matchHostName(chain[0], sslEngine.getPeerHost(), endPointIdentificationAlgorithm);
                if (Debug.isTrustManager()) {
                    Debug.println("Client name in leaf certificate matches host name " + sslEngine.getPeerHost());
                }
                checkAlgorithmConstraints(chain, true);
                if (Debug.isTrustManager()) {
                    Debug.println(CONSTRAINTS_SATISFIED_MESSAGE);
                }
            }
        }
        checkClientTrusted(chain, authType);
    }
    
    /**
     * An array too short to hold the bit counts as unset: a length-3 array asked for bit 4 (key
     * agreement) gives false.
     */
    public static boolean isKeyUsageSet(boolean[] keyUsageArray, int keyUsageBit) {
    	// Key usage is considered to be set if key usage list is not specified
        return keyUsageArray == null || (keyUsageArray.length > keyUsageBit && keyUsageArray[keyUsageBit]);
    }
    
    /**
     * Requires a non-empty chain and authType, then the key usage bit for the authType's group on
     * the leaf, and only then runs validatePath. An unknown authType fails with
     * CertificateException, and empty inputs fail with IllegalArgumentException.
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("null or zero-length certificate chain");
        }

        if (authType == null || authType.isEmpty()) {
            throw new IllegalArgumentException("null or zero-length authentication type");
        }
        
        boolean[] keyUsageArray = chain[0].getKeyUsage();

        if (RSA_AUTH_TYPES.contains(authType)) {
            if (!isKeyUsageSet(keyUsageArray, USAGE_KEY_ENCIPHERMENT)) {
                throw new CertificateException("KeyUsage does not allow key encipherment");
            }
        } else if (SIGNATURE_AUTH_TYPES.contains(authType)) {
            if (!isKeyUsageSet(keyUsageArray, USAGE_DIGITAL_SIGNATURE)) {
                throw new CertificateException("KeyUsage does not allow digital signatures");
            }
        } else if (KEY_AGREEMENT_AUTH_TYPES.contains(authType)) {
            if (!isKeyUsageSet(keyUsageArray, USAGE_KEY_AGREEMENT)) {
                throw new CertificateException("KeyUsage does not allow key agreement");
            }
        } else {
            throw new CertificateException("Unknown authType: " + authType);
        }
        
        validatePath(chain, authType);

        if (Debug.isTrustManager()) {
            Debug.println("Found trusted certificate: " + chain[chain.length - 1]);
        }
    }

    /**
     * Server counterpart of the socket client check. It matches the host name against the
     * handshake peer host, then checks the constraints with forClientAuth false, so TLSServer
     * usage constraints can apply.
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, Socket socket) throws CertificateException {
        if (socket instanceof SSLSocket) {
            // Forward socket parameters to endpoint identification verification.
            SSLParameters sslParameters = ((SSLSocket)socket).getSSLParameters();
            String endPointIdentificationAlgorithm = sslParameters.getEndpointIdentificationAlgorithm();
            
            if (endPointIdentificationAlgorithm != null && !endPointIdentificationAlgorithm.isEmpty()) {
                if (!socket.isConnected()) {
                    throw new CertificateException("Socket not connected");
                }
                // The host the connection was made for, never a reverse lookup of the peer's address
                SSLSession handshakeSession = ((SSLSocket)socket).getHandshakeSession();
                if (handshakeSession == null) {
                    throw new CertificateException("No handshake session");
                }
                matchHostName(chain[0], handshakeSession.getPeerHost(), endPointIdentificationAlgorithm);
                if (Debug.isTrustManager()) {
                    Debug.println("Server name in leaf certificate matches host name " + handshakeSession.getPeerHost());
                }
                checkAlgorithmConstraints(chain, false);
                if (Debug.isTrustManager()) {
                    Debug.println(CONSTRAINTS_SATISFIED_MESSAGE);
                }
            }
        }
        checkServerTrusted(chain, authType);
    }

    /**
     * Engine variant for server chains. The engine must have a session, and its peer host is the
     * name matched.
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, SSLEngine sslEngine) throws CertificateException {
        if (sslEngine != null) {
            // Forward engine parameters to endpoint identification verification.
            SSLParameters sslParameters = sslEngine.getSSLParameters();
            String endPointIdentificationAlgorithm = sslParameters.getEndpointIdentificationAlgorithm();
            if (endPointIdentificationAlgorithm != null && !endPointIdentificationAlgorithm.isEmpty()) {
                if (sslEngine.getSession() == null) {
                    throw new CertificateException("Session not in use");
                }
                matchHostName(chain[0], sslEngine.getPeerHost(), endPointIdentificationAlgorithm);
                if (Debug.isTrustManager()) {
                    Debug.println("Server name in leaf certificate matches host name " + sslEngine.getPeerHost());
                }
                checkAlgorithmConstraints(chain, false);
                if (Debug.isTrustManager()) {
                    Debug.println(CONSTRAINTS_SATISFIED_MESSAGE);
                }
            }
        }
        checkServerTrusted(chain, authType);
    }

    /**
     * Builds a new array from trustAnchors on every call, so each caller gets its own array. An
     * empty set gives a zero-length array.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        TrustAnchor[] trustAnchorsArray = trustAnchors.toArray(new TrustAnchor[0]);
        X509Certificate[] result = new X509Certificate[0];

        if (trustAnchorsArray.length > 0) {
            result = new X509Certificate[trustAnchorsArray.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = trustAnchorsArray[i].getTrustedCert();
            }
        }
        return result;
    }
    
    /**
     * Only keys whose algorithm is exactly RSA are checked, and each must cast to RSAPublicKey.
     * Example: a 1024-bit modulus with exponent 3 passes, while a 256-bit modulus, or the exponent
     * 1, is rejected.
     */
    private static void checkRsaKeys(X509Certificate[] chain) throws CertificateException {
        for (int i = 0; i < chain.length; i++) {
            final PublicKey key = chain[i].getPublicKey();
            final String alg = key.getAlgorithm();
            if (alg.equals("RSA")) {
                RSAPublicKey rsaPublicKey = (RSAPublicKey) key;

                final BigInteger modulus = rsaPublicKey.getModulus();
                final BigInteger pubExponent = rsaPublicKey.getPublicExponent();

                final int modulusBitLength = modulus.bitLength();
                final int exponentBitLength = pubExponent.bitLength();

                if (modulusBitLength < MIN_RSA_MODULUS_BITS || modulusBitLength > MAX_RSA_MODULUS_BITS) {
                    throw new CertificateException("Invalid RSA modulus length: " + modulusBitLength + " bits");
                }

                if (BigInteger.ONE.compareTo(pubExponent) == 0) {
                    throw new CertificateException("Invalid RSA exponent value: 1");
                }

                if (exponentBitLength > MAX_RSA_EXPONENT_BITS) {
                    throw new CertificateException("Invalid RSA exponent length: " + exponentBitLength + " bits");
                }
            }
        }
    }
    
    /**
     * Strips square brackets so an IPv6 literal such as [::1] compares as ::1. The leaf is
     * accepted if any name from CertificateNames.getSubjectNames matches. Address-like names are
     * compared as InetAddress values, and other names label by label, ignoring case, with equal
     * label counts required.
     */
    private void matchHostName(final X509Certificate x509cert, final String hostName, String algorithm) throws CertificateException {
        // Only the HTTPS endpoint identification algorithm is supported.
        if (!algorithm.equalsIgnoreCase("HTTPS")) {
            throw new CertificateException("End point identification algorithm " + algorithm + " is not supported");
        }
        
        final String myHostName = hostName.replace("[", "").replace("]", "");

        final List<String> certificateNames = CertificateNames.getSubjectNames(x509cert);

        boolean foundName = false;
        for (String cn : certificateNames) {

            if (HOST_IP_PATTERN.matcher(cn).matches()) {
                // IPv6 and IPv4 addresses are compared directly
                try {
                    // InetAddress.getByName parses address literals and resolves any other name.
                    // An UnknownHostException moves on to the next certificate name.
                    InetAddress certAddr = InetAddress.getByName(cn);
                    InetAddress hostAddr = InetAddress.getByName(myHostName);
                    if (certAddr.equals(hostAddr)) {
                        foundName = true;
                        break;
                    }
                } catch (UnknownHostException e) {
                    // Ignore, continue to next cn in cert
                }
            } else {
                String[] cnSplit = cn.split("\\.");
                String[] hostNameSplit = myHostName.split("\\.");

                // Requiring equal label counts means a wildcard covers exactly one label:
                // *.example.com does not match a.b.example.com.
                if (cnSplit.length != hostNameSplit.length) {
                    continue;
                }

                int i = 0;
                for (; i < cnSplit.length; i++) {
                    int index = cnSplit[i].indexOf("*");
                    if (index == -1) {
                        if (!cnSplit[i].equalsIgnoreCase(hostNameSplit[i])) {
                            break;
                        }
                    } else {
                        if (i > 0) {
                            // A wildcard is only allowed in the left-most label
                            break;
                        }

                        if (hostNameSplit[i].length() < cnSplit[i].length() - 1) {
                            // Host name label is too short to hold the text around the wildcard
                            break;
                        }

                        if (index > 0 && !cnSplit[i].substring(0, index).equalsIgnoreCase(hostNameSplit[i].substring(0, index))) {
                            // Prefix before wildcard (CN entry up to wildcard) does not match host name
                            break;
                        }

                        // remainderLength counts the characters after the star; they are compared
                        // with the same number of characters taken from the end of the host label.
                        int remainderLength = cnSplit[i].length() - index - 1;
                        if (remainderLength > 0 && !cnSplit[i].substring(index + 1).equalsIgnoreCase(hostNameSplit[i].substring(hostNameSplit[i].length() - remainderLength))) {
                            // Suffix after wildcard (CN entry after wildcard) does not match host name
                            break;
                        }
                    }
                }

                // Reaching the end of the loop without a break means every label matched.
                if (i == cnSplit.length) {
                    foundName = true;
                    break;
                }
            }
        }
        
        if (!foundName) {
            throw new CertificateException("Host name " + myHostName + " not found in certificate");
        }
    }
    
    /**
     * A certificate is named by its key algorithm, by its full signature algorithm name, or by any
     * piece of that name split on WITH. Example: SHA256withRSA upper-cases to SHA256WITHRSA and
     * splits into SHA256 and RSA, so a constraint named RSA or SHA256 matches.
     */
    private boolean matchesAlgorithm(X509Certificate cert, String algorithm) {
       
        if (cert.getPublicKey().getAlgorithm().equalsIgnoreCase(algorithm)) {
            return true;
        }
        
        if (cert.getSigAlgName().equalsIgnoreCase(algorithm)) {
            return true;
        }
        
        String[] tlist = cert.getSigAlgName().toUpperCase().split("\\s*(WITH\\s*)+");
        
        for (String s : tlist) {
            if (s.equalsIgnoreCase(algorithm)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns false when the key-size sub-constraint applies, that is, when its comparison holds.
     * It returns true when the comparison does not hold, the key algorithm differs,
     * CertificateNames.getKeySize gives 0 or less, or the operator is none of the six handled.
     * Example: the rule RSA keySize < 2048 with a 1024-bit key returns false.
     */
    private boolean checkKeySize(X509Certificate x509cert, String algorithm, KeySizeConstraint keySizeConstraint) throws CertificateException {
        // Skip constraints that do not apply
        if (!x509cert.getPublicKey().getAlgorithm().equalsIgnoreCase(algorithm)) {
            return true;
        }
        
        int keySize = CertificateNames.getKeySize(x509cert);
        if (keySize <= 0) {
            return true;
        }
        
        if (keySizeConstraint.getOperator().equals("<=") && keySize <= keySizeConstraint.getKeySize()) {
            return false;
        }
        
        if (keySizeConstraint.getOperator().equals("<") && keySize < keySizeConstraint.getKeySize()) {
            return false;
        }
        
        if (keySizeConstraint.getOperator().equals("==") && keySize == keySizeConstraint.getKeySize()) {
            return false;
        }
        
        if (keySizeConstraint.getOperator().equals("!=") && keySize != keySizeConstraint.getKeySize()) {
            return false;
        }
        
        if (keySizeConstraint.getOperator().equals(">=") && keySize >= keySizeConstraint.getKeySize()) {
            return false;
        }
        
        if (keySizeConstraint.getOperator().equals(">") && keySize > keySizeConstraint.getKeySize()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns false, meaning the CA sub-constraint applies, only when the constraint's isTrusted
     * flag is set and the certificate equals one of trustedCerts.
     */
    private boolean checkNotTrustAnchor(X509Certificate x509cert, CaConstraint caConstraint) {
        if (!caConstraint.isTrusted()) {
            return true; // Not trust anchor
        }
        
        for (int i = 0; i < trustedCerts.length; i++) {
            if (x509cert.equals(trustedCerts[i])) {
                return false; // Found a trust anchor
            }
        }
        
        return true; // Not trust anchor
    }
    
    /**
     * Returns false, meaning the date sub-constraint applies, when now.after(the constraint's
     * date) holds. Because the calendar is cut to midnight, a constraint dated later today does
     * not yet apply.
     */
    private boolean checkNotExpired(DateConstraint dateConstraint) {
        // Only the date is compared, taken at midnight UTC
        
        Calendar now;
        final TimeZone utc = TimeZone.getTimeZone("UTC");
        now = Calendar.getInstance(utc);

        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        
        if (now.after(dateConstraint.getDate())) {
            return false;
        }

        return true;
    }
    
    /**
     * SignedJAR throws a CertificateException. Otherwise the method returns false, meaning the
     * usage sub-constraint applies, for TLSServer on server chains and for TLSClient on client
     * chains.
     */
    private boolean checkUsageConstraint(boolean forClientAuth, UsageConstraint usageConstraint) throws CertificateException {
        
        if (usageConstraint.isSignedJar()) {
            throw new CertificateException("Usage constraint SignedJAR is not supported\n");
        }
        
        if (usageConstraint.isTlsServer() && !forClientAuth) {
            return false;
        }
        
        if (usageConstraint.isTlsClient() && forClientAuth) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks every certificate in the received chain, the anchor included, against every parsed
     * rule. Each helper returns true when its sub-constraint does not apply, which lets the
     * certificate pass that rule. A rule rejects only when its name matches and every
     * sub-constraint it has applies, so a matching rule with no sub-constraints always rejects.
     * Example: the rule RSA keySize < 2048 rejects a chain whose intermediate has a 1024-bit RSA
     * key.
     */
    private void checkAlgorithmConstraints(X509Certificate[] chain, boolean forClientAuth) throws CertificateException {
        final X509Certificate[] x509certs = CertificateUtil.convertCertificates(chain, certFactory);
        
        for (int i = 0; i < x509certs.length; i++) {
            for (AlgorithmConstraint ac : algorithmConstraints.getConstraints()) {
                if (!matchesAlgorithm(x509certs[i], ac.getName())) {
                    continue;
                }
                if (ac.getKeySizeConstraint() != null && checkKeySize(x509certs[i], ac.getName(), ac.getKeySizeConstraint())) {
                    continue;
                }
                if (ac.getCaConstraint() != null && checkNotTrustAnchor(x509certs[i], ac.getCaConstraint())) {
                    continue;
                }
                if (ac.getDateConstraint() != null && checkNotExpired(ac.getDateConstraint())) {
                    continue;
                }
                if (ac.getUsageConstraint() != null && checkUsageConstraint(forClientAuth, ac.getUsageConstraint())) {
                    continue;
                }
                // Every sub-constraint of the rule applies, so the certificate is rejected.
                throw new CertificateException("Certificate doesn't comply with algorithm constraint: " + ac);
            }
        }
    }
}
