/*
 * Reads TLS tuning settings once, while the class is initialized, and exposes them through static
 * getters. Values come from three kinds of lookup: Security properties only, JVM system properties
 * only, or a Security property first with a system-property fallback through getSecurityProperty.
 * Numeric settings are stored in coded fields where -1 marks an invalid value and, for some, 0
 * marks an absent one. The matching getter throws IllegalArgumentException only when the value is
 * read, so a bad numeric value does not stop initialization. Static fields and blocks run in
 * textual order, so a field may only read fields declared above it, and the cipher suite lists are
 * deferred to a nested holder class.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the security and system properties read by the TLS implementation.
 */
public final class SecurityProperties {
    
    /**
     * The sslj-named keys are only consulted when the matching com.rsa.ssl key is unset, because
     * getPropertyWithFallback prefers the second key it is given.
     */
    private static final String sslJServerTruncatedHmacKey = "com.rsa.sslj.tlsextensions.server.truncatedhmac";
    private static final String sslJServerServerNameIndicationKey = "com.rsa.sslj.tlsextensions.server.servernameindication";
    private static final String serverTruncatedHmacKey = "com.rsa.ssl.tlsextensions.server.truncatedhmac";
    private static final String serverServerNameIndicationKey = "com.rsa.ssl.tlsextensions.server.servernameindication";
    private static final String serverCookieKey = "com.rsa.ssl.tlsextensions.server.cookie";
    private static final String serverDheKeySizeLimitKey = "com.rsa.ssl.server.keyexchange.dhe.keysize.limit";
    private static final String serverAllowNullTrustIssuerKey = "com.rsa.ssl.server.allownulltrustissuer";
    private static final String serverForceHrrKey = "com.rsa.ssl.server.forcehrr";
    private static final String serverRecordSizeLimitLengthKey = "com.rsa.ssl.tlsextensions.server.recordsizelimit.length";
    private static final String jdkServerDefaultDheParametersKey = "jdk.tls.server.defaultDHEParameters";
    
    /**
     * Off unless the resolved value is "enabled" in any case; when both keys are set, the
     * com.rsa.ssl key wins over the sslj key.
     */
    private static final boolean serverTruncatedHmacEnabled = 
        isEnabledWithFallback(sslJServerTruncatedHmacKey, serverTruncatedHmacKey);
    /**
     * On by default: only the value "disabled", ignoring case, turns server name indication off,
     * and an absent key counts as on.
     */
    private static final boolean serverServerNameIndicationEnabled = 
        isNotDisabledWithFallback(sslJServerServerNameIndicationKey, serverServerNameIndicationKey);
    private static final boolean serverCookieEnabled = isPropertyEnabled(serverCookieKey);
    private static final boolean dheKeySizeLimited;
    private static final boolean serverAllowNullTrustIssuer;
    private static final boolean serverForceHrr;
    private static final int serverRecordSizeLimit;
    
    static {
        // Only the exact text "1024" turns the limit on; "2048", "1024 " with a trailing space, or
        // an absent property all leave it off.
        String s = Security.getProperty(serverDheKeySizeLimitKey);
        dheKeySizeLimited = s != null && s.equals("1024");
        serverAllowNullTrustIssuer = isPropertyEnabled(serverAllowNullTrustIssuerKey);
        serverForceHrr = isPropertyEnabled(serverForceHrrKey);
        // Stores 0 when the property is absent and -1 when it is out of range or not a number;
        // getServerRecordSizeLimit throws for -1.
        serverRecordSizeLimit = parseRecordSizeLimit(Security.getProperty(serverRecordSizeLimitLengthKey));
        new DhParamParser(getSecurityPropertyOrDefault(jdkServerDefaultDheParametersKey, ""));
    }

    private static final String clientServerNameIndicationKey = "com.rsa.sslj.tlsextensions.client.servernameindication";
    private static final String clientTruncatedHmacKey = "com.rsa.sslj.tlsextensions.client.truncatedhmac";
    private static final String clientMaxFragmentLengthLengthKey = "com.rsa.sslj.tlsextensions.client.maxfragmentlength.length";
    
    private static final String rsaClientServerNameIndicationKey = "com.rsa.ssl.tlsextensions.client.servernameindication";
    private static final String rsaClientTruncatedHmacKey = "com.rsa.ssl.tlsextensions.client.truncatedhmac";
    private static final String rsaClientMaxFragmentLengthLengthKey = "com.rsa.ssl.tlsextensions.client.maxfragmentlength.length";
    private static final String rsaClientKeySharesKey = "com.rsa.ssl.tlsextensions.client.keyshares";
    private static final String rsaClientDheMinKeySizeKey = "com.rsa.ssl.client.keyexchange.dhe.minkeysize";
    private static final String rsaClientRecordSizeLimitLengthKey = "com.rsa.ssl.tlsextensions.client.recordsizelimit.length";
    
    /**
     * Used as the client minimum DHE key size when its property is absent.
     */
    private static final int defaultDheKeySize = 1024;

    private static final boolean clientServerNameIndicationEnabled = 
        isNotDisabledWithFallback(clientServerNameIndicationKey, rsaClientServerNameIndicationKey);
    private static final boolean clientTruncatedHmacEnabled = 
        isEnabledWithFallback(clientTruncatedHmacKey, rsaClientTruncatedHmacKey);
    /**
     * Holds a code rather than a length: 0 when absent, 1 to 4 for a valid length, -1 for anything
     * else.
     */
    private static final int clientMaxFragmentLengthCode = parseClientMaxFragmentLength();
    private static final int clientRecordSizeLimit = parseRecordSizeLimit(Security.getProperty(rsaClientRecordSizeLimitLengthKey));
    private static final int clientDheMinKeySize = parseClientDheMinKeySize();
    
    private static final String layeredSocketUseAvailableKey = "com.rsa.ssl.compatibility.layeredsocket.useavailable";
    private static final String socketShutdownPermitNoCloseNotifyKey = "com.rsa.ssl.compatibility.socketshutdown.permitnoclosenotify";
    private static final boolean layeredSocketUseAvailableEnabled = isPropertyEnabled(layeredSocketUseAvailableKey);
    private static final boolean socketShutdownPermitNoCloseNotify = isPropertyEnabled(socketShutdownPermitNoCloseNotifyKey);
    
    private static final String maxAppDataBufSizeKey = "com.rsa.ssl.compatibility.maxappdatabufsize";
    /**
     * 128 * 1024 gives 131072 bytes when the property is absent; 32 * 1024 gives the 32768-byte
     * minimum a configured value must reach.
     */
    private static final int defaultMaxAppDataBufSize = 128 * 1024;
    private static final int minMaxAppDataBufSize = 32 * 1024;
    
    private static final int maxAppDataBufSize = parseMaxAppDataBufSize();
    
    private static final String tls13MiddleboxKey = "com.rsa.ssl.compatibility.tls13.middlebox";
    
    private static final String renegotiationKey = "com.rsa.ssl.renegotiation";
    /**
     * Renegotiation stays on unless the Security property is "disabled"; a system property of this
     * name is not looked at.
     */
    private static final boolean renegotiationEnabled = isPropertyNotDisabled(renegotiationKey);
    
    private static final String validatePrivateKeyKey = "com.rsa.ssl.validateprivatekey";
    private static final String sessionCacheSizeOldBehaviorKey = "com.rsa.ssl.session.cachesize.old.behavior";
    
    private static final String supportedSignatureSchemesKey = "com.rsa.ssl.supported.signature.schemes";
    
    private static final String certificateSignatureSchemesKey = "com.rsa.ssl.supported.certificate.signature.schemes";
    
    private static final String namedGroupsKey = "jdk.tls.namedGroups";
    private static final NamedGroup[] namedGroups = loadNamedGroups();
    
    /**
     * Must stay below namedGroups: getNamedGroups reads that field, which would still be null here
     * if it were declared later, and reading length would then throw NullPointerException.
     */
    private static final boolean hasNamedGroups = getNamedGroups().length > 0;
    
    /**
     * KeyShareGroupConfig receives null when neither a Security nor a system property of this name
     * is set.
     */
    private static final KeyShareGroupConfig clientKeyShares = new KeyShareGroupConfig(getSecurityPropertyOrDefault(rsaClientKeySharesKey, null));
    
    private static final String realAlertsKey = "com.rsa.ssl.realalerts";
    
    private static final String ephemeralKeyUsageLimitKey = "com.rsa.ssl.ephemeralkey.usagelimit";
    private static final int defaultEphemeralKeyUsageLimit = 1;
    private static final int maxEphemeralKeyUsageLimit = 100;
    
    private static final String jdkDisabledAlgorithmsKey = "jdk.tls.disabledAlgorithms";
    /**
     * An IllegalArgumentException from DisabledAlgorithms, such as for a non-numeric key size, is
     * thrown inside this class's static initialization and so reaches the first caller as
     * ExceptionInInitializerError.
     */
    private static final DisabledAlgorithms disabledAlgorithms = new DisabledAlgorithms(getSecurityPropertyOrDefault(jdkDisabledAlgorithmsKey, ""));
    
    private static final String ephemeralDhKeySizeKey = "jdk.tls.ephemeralDHKeySize";
    /**
     * Read from system properties only; a Security property of this name is ignored.
     */
    private static final DhKeySize ephemeralDhKeySize = new DhKeySize(System.getProperty(ephemeralDhKeySizeKey, null));
    
    private static final String certpathDisabledAlgorithmsKey = "jdk.certpath.disabledAlgorithms";
    private static final DisabledAlgorithmParser certpathDisabledAlgorithms = new DisabledAlgorithmParser(getSecurityPropertyOrDefault(certpathDisabledAlgorithmsKey, ""));
    
    /**
     * Each array is null when its property is absent from both sources, and empty when it is set
     * but no name in it is recognized.
     */
    private static final SignatureScheme[] signatureSchemes = loadSignatureSchemes();
    private static final SignatureScheme[] certificateSignatureSchemes = loadCertificateSignatureSchemes();
    
    private static final boolean realAlertsEnabled = isPropertyEnabled(realAlertsKey);
    
    private static final String useExtendedMasterSecretKey = "jdk.tls.useExtendedMasterSecret";
    /**
     * Defaults to "true"; any other value, such as "yes" or "1", turns extended master secret off.
     */
    private static final boolean useExtendedMasterSecret = getSecurityPropertyOrDefault(useExtendedMasterSecretKey, "true").equalsIgnoreCase("true");
    
    /**
     * On unless the Security property is "disabled", ignoring case.
     */
    private static final boolean tls13MiddleboxEnabled = isPropertyNotDisabled(tls13MiddleboxKey);
    
    private static final String keyLimitsKey = "jdk.tls.keyLimits";
    private static final KeyLimitConfig keyLimits = new KeyLimitConfig(getSecurityPropertyOrDefault(keyLimitsKey, null));
    
    private static final int ephemeralKeyUsageLimit = parseEphemeralKeyUsageLimit();
    
    private static final String serverProtocolsKey = "jdk.tls.server.protocols";
    private static final String clientProtocolsKey = "jdk.tls.client.protocols";
    
    private static final OcspStaplingConfig ocspStaplingConfig = new OcspStaplingConfig();
    
    /**
     * Both arrays are empty, never null, when their system property is absent or empty.
     */
    private static final String[] clientProtocols = loadClientProtocols();
    private static final String[] serverProtocols = loadServerProtocols();
    
    private static final String illegalValueMessage = "Illegal value for security property ";
    
    private static final String clientCipherSuitesKey = "jdk.tls.client.cipherSuites";
    private static final String serverCipherSuitesKey = "jdk.tls.server.cipherSuites";

    /**
     * The suite lists are loaded on first use, not with this class: CipherSuite's static
     * initializer loads this class before it registers its suites, and CipherSuite.fromName would
     * then drop every configured suite.
     */
    private static final class CipherSuiteLists {
        /**
         * The two arrays are loaded together the first time either cipher suite getter runs,
         * because the JVM initializes this holder on its first field access.
         */
        static final String[] clientCipherSuites = loadClientCipherSuites();
        static final String[] serverCipherSuites = loadServerCipherSuites();
    }
    
    private static final String clientEnableCaExtensionKey = "jdk.tls.client.enableCAExtension";
    private static final boolean clientEnableCaExtension = getSecurityPropertyOrDefault(clientEnableCaExtensionKey, "false").equalsIgnoreCase("true");
    
    private static final String allowNullClientAliasKey = "com.rsa.ssl.allowNullClientAlias";
    private static final boolean allowNullClientAlias = getSecurityPropertyOrDefault(allowNullClientAliasKey, "false").equalsIgnoreCase("true");
    
    private static final String allowNonMatchingCaCertKey = "com.rsa.ssl.allowNonMatchingCACert";
    private static final boolean allowNonMatchingCaCertEnabled;
    private static final boolean enforceSignatureAlgorithm;
    
    static {
        // Security property first, system property second.
        String allowNonMatchingCaCert = getSecurityProperty(allowNonMatchingCaCertKey);
        // startsWith is case sensitive: "enabled" and "enabledEnforceSignatureAlg" both allow
        // non-matching CA certificates, while "Enabled" does not.
        allowNonMatchingCaCertEnabled = allowNonMatchingCaCert != null && allowNonMatchingCaCert.startsWith("enabled");
        // Enforcement is on when the property is absent or equals "enabledEnforceSignatureAlg"
        // ignoring case, so "enabled" alone allows the mismatch without enforcement and "disabled"
        // turns both off.
        enforceSignatureAlgorithm = allowNonMatchingCaCert == null || allowNonMatchingCaCert.equalsIgnoreCase("enabledEnforceSignatureAlg");
    }

    private SecurityProperties() {
        //Private constructor
    }
    
    private static SignatureScheme[] loadSignatureSchemes() {
        return parseSignatureSchemes(supportedSignatureSchemesKey);
    }
    
    private static SignatureScheme[] loadCertificateSignatureSchemes() {
        return parseSignatureSchemes(certificateSignatureSchemesKey);
    }
    
    /**
     * Splits on commas, dropping whitespace around them, and keeps only names
     * SignatureScheme.fromAlgorithmName recognizes, in their configured order; repeated names are
     * kept twice.
     */
    private static SignatureScheme[] parseSignatureSchemes(String propertyName) {
        List<SignatureScheme> schemes = new ArrayList<SignatureScheme>();
        String schemeAlgorithmNames = getSecurityProperty(propertyName);
        if (schemeAlgorithmNames == null) {
            // Returning null rather than an empty array lets callers tell an unset property from
            // one whose names were all unrecognized.
            return null;
        }
        String[] schemeAlgorithms = schemeAlgorithmNames.split("\\s*,\\s*");
        for (String schemeAlgorithm : schemeAlgorithms) {
            SignatureScheme scheme = SignatureScheme.fromAlgorithmName(schemeAlgorithm);
            if (scheme != null) {
                schemes.add(scheme);
            }
        }

        return schemes.toArray(new SignatureScheme[0]);
    }

    public static SignatureScheme[] getSignatureSchemes() {
        return signatureSchemes;
    }
    
    public static SignatureScheme[] getCertificateSignatureSchemes() {
        return certificateSignatureSchemes;
    }
    
    /**
     * Lower-cases the list and splits it on commas, where a run such as ", ," counts as one
     * separator, then maps each name through NamedGroup.byGroupName.
     */
    private static NamedGroup[] loadNamedGroups() {

        List<NamedGroup> namedGroups = new ArrayList<NamedGroup>();
        String namedGroupsString = getSecurityPropertyOrDefault(namedGroupsKey, null);
        if (namedGroupsString != null) {
            List<String> namedGroupList = new ArrayList<String>(Arrays.asList(namedGroupsString.toLowerCase()
                .split("\\s*(,\\s*)+")));

            for (String na : namedGroupList) {
                NamedGroup namedGroup = NamedGroup.byGroupName(na);

                // Unrecognized names are dropped; when every name is dropped the result is empty
                // and hasNamedGroupsConfigured reports false.
                if (namedGroup != NamedGroup.UNKNOWN) {
                    namedGroups.add(namedGroup);
                } else if (Debug.isVerbose()) {
                    Debug.println("The configured named group " + na + " is not recognised.");
                }
            }

            // Logged only when names were configured and none survived filtering.
            if (!namedGroupList.isEmpty() && namedGroups.isEmpty() && Debug.isVerbose()) {
                Debug.println("None of the configured named groups are recognised. The default list will be used.");
            }

        }

        NamedGroup[] rv = new NamedGroup[namedGroups.size()];
        namedGroups.toArray(rv);
        return rv;
    }

    public static NamedGroup[] getNamedGroups() {
        return namedGroups;
    }
    
    public static boolean hasNamedGroupsConfigured() {
        return hasNamedGroups;
    }
    
    public static KeyShareGroupConfig getClientKeyShares() {
        return clientKeyShares;
    }
    
    /**
     * Reads Security properties only, with no system-property fallback, and is true only for
     * "enabled" ignoring case.
     */
    private static boolean isPropertyEnabled(String propertyName) {
        return isEnabledValue(Security.getProperty(propertyName));
    }
    
    /**
     * True unless the Security property is "disabled" ignoring case; an absent or unrecognized
     * value counts as on.
     */
    private static boolean isPropertyNotDisabled(String propertyName) {
        return isNotDisabledValue(Security.getProperty(propertyName));
    }
    
    /**
     * The first argument is the fallback key, so callers pass the sslj key first and the
     * com.rsa.ssl key second.
     */
    private static boolean isEnabledWithFallback(String fallbackKey, String preferredKey) {
        return isEnabledValue(getPropertyWithFallback(fallbackKey, preferredKey));
    }

    private static boolean isNotDisabledWithFallback(String fallbackKey, String preferredKey) {
        return isNotDisabledValue(getPropertyWithFallback(fallbackKey, preferredKey));
    }
    
    private static boolean isEnabledValue(String value) {
        return value != null && value.equalsIgnoreCase("enabled");
    }

    private static boolean isNotDisabledValue(String value) {
        return value == null || !value.equalsIgnoreCase("disabled");
    }

    /**
     * A preferred value that is present but empty still counts as set and hides the fallback key.
     */
    private static String getPropertyWithFallback(String fallbackKey, String preferredKey) {
        String value = Security.getProperty(preferredKey);
        if (value != null) {
            return value;
        }
        return Security.getProperty(fallbackKey);
    }
    
    /**
     * Example: "2048" parses and maps to code 3; "3000" or "abc" give -1, for which
     * getClientMaxFragmentLength throws while isClientMaxFragmentLengthEnabled still reports true.
     */
    private static int parseClientMaxFragmentLength() {
        String val = getPropertyWithFallback(clientMaxFragmentLengthLengthKey, rsaClientMaxFragmentLengthLengthKey);
        if (val == null) {
            return 0;
        }
        int len;
        try {
            len = Integer.parseInt(val);
        } catch (NumberFormatException ex) {
            return -1;
        }
        switch (len) {
            case 512:
                return 1;
            case 1024:
                return 2;
            case 2048:
                return 3;
            case 4096:
                return 4;
            default:
                return -1;
        }
    }
    
    /**
     * Reads the Security property only; absence means the 1024 default rather than 0.
     */
    private static int parseClientDheMinKeySize() {
        String val = Security.getProperty(rsaClientDheMinKeySizeKey);
        if (val == null) {
            return defaultDheKeySize;
        }
        
        int keySize;
        try {
            keySize = Integer.parseInt(val);
        } catch (NumberFormatException ex) {
            return -1;
        }
        
        // binarySearch needs its array sorted ascending, as this one is; "2048" is found and
        // returned as it is, while "1536" gives a negative index and so -1.
        boolean isSupportedSize = Arrays.binarySearch(
                new int[]{768, 1024, 2048, 3072}, keySize) >= 0;
        return isSupportedSize ? keySize : -1;
    }
    
    /**
     * No upper bound is applied: "16384" is below the 32768 minimum and yields -1, "65536" is
     * returned unchanged, and an absent property yields 131072.
     */
    private static int parseMaxAppDataBufSize() {
        String val = Security.getProperty(maxAppDataBufSizeKey);
        if (val == null) {
            return defaultMaxAppDataBufSize;
        }
        
        int bufSize;
        try {
            bufSize = Integer.parseInt(val);
        } catch (NumberFormatException ex) {
            return -1;
        }
        if (bufSize < minMaxAppDataBufSize) {
            return -1;
        }
        return bufSize;
    }
    
    /**
     * Unlike the other parsers, an invalid value never reaches callers as -1: it is logged and
     * replaced by the default of 1.
     */
    private static int parseEphemeralKeyUsageLimit() {
        // Read from the system properties only.
        String val = System.getProperty(ephemeralKeyUsageLimitKey);
        if (val == null) {
            return defaultEphemeralKeyUsageLimit;
        }
        
        // Starting at -1 makes an unparsable value and an out-of-range value end up in the same
        // branch, since intVal stays -1 when parseInt throws.
        int intVal = -1;
        try {
            intVal = Integer.parseInt(val);
            // Accepts 1 to 100 inclusive; "0" or "101" fall back to 1.
            if (intVal < 1 || intVal > maxEphemeralKeyUsageLimit) {
                intVal = -1;
            }
        } catch (NumberFormatException ex) {
        }
        
        if (intVal == -1) {
            intVal = defaultEphemeralKeyUsageLimit;
            if (Debug.isVerbose()) {
                Debug.println("Invalid value for the " + ephemeralKeyUsageLimitKey +
                        " property: " + val + ". Defaulting to " + intVal + ".");
            }
        }
        return intVal;
    }

    /**
     * Absent means the extension is off (0); unparsable text or a value outside the inclusive
     * MIN_RECORD_SIZE to MAX_RECORD_SIZE bounds of TlsRecordSizeLimitExtension becomes -1 for the
     * getter to reject.
     */
    private static int parseRecordSizeLimit(String arg) {
        
        if (arg == null) {
            return 0;
        }
        
        int len = -1;
        try {
            len = Integer.parseInt(arg);
            if (len < TlsRecordSizeLimitExtension.MIN_RECORD_SIZE || len > TlsRecordSizeLimitExtension.MAX_RECORD_SIZE) {
                len = -1;
            }
        } catch (NumberFormatException ex) {
        }
        if (len == -1 && Debug.isVerbose()) {
            Debug.println("Invalid value for the record size limit property: " + arg + ".");
        }
        return len;
    }
    
    /**
     * Entries are split on bare commas without trimming, so surrounding spaces stay part of each
     * name passed to ProtocolVersion.fromName; kept names keep their original text and order.
     */
    private static String[] loadServerProtocols() {
        String protocols = System.getProperty(serverProtocolsKey);
        if (protocols == null || protocols.isEmpty()) {
            return new String[0];
        }
        return filterSupportedProtocols(protocols.split(","));
    }

    private static String[] loadClientProtocols() {
        String protocols = System.getProperty(clientProtocolsKey);
        if (protocols == null || protocols.isEmpty()) {
            return new String[0];
        }
        return filterSupportedProtocols(protocols.split(","));
    }
    
    /**
     * Same shape as loadServerProtocols, but each entry is checked through CipherSuite.fromName
     * and unknown suites are logged and dropped.
     */
    private static String[] loadServerCipherSuites() {
        String suites = System.getProperty(serverCipherSuitesKey);
        if (suites == null || suites.isEmpty()) {
            return new String[0];
        }
        return filterSupportedCipherSuites(suites.split(","));
    }

    private static String[] loadClientCipherSuites() {
        String suites = System.getProperty(clientCipherSuitesKey);
        if (suites == null || suites.isEmpty()) {
            return new String[0];
        }
        return filterSupportedCipherSuites(suites.split(","));
    }

    private static String[] filterSupportedProtocols(String[] protocols) {
        List<String> filtered = new ArrayList<String>();
        for (int i = 0; i < protocols.length; i++) {
            String protocol = protocols[i];
            ProtocolVersion pv = ProtocolVersion.fromName(protocol);
            if (pv != null) {
                filtered.add(protocol);
            } else {
                if (Debug.isVerbose()) {
                    Debug.println("System property validation. Unsupported protocol: " + protocol);
                }
            }
        }
        return filtered.toArray(new String[0]);
    }
    
    /**
     * Only entries that CipherSuite.fromName resolves are kept, with their configured spelling and
     * order.
     */
    private static String[] filterSupportedCipherSuites(String[] ciphersuites) {
        List<String> filtered = new ArrayList<String>();
        for (int i = 0; i < ciphersuites.length; i++) {
            String ciphersuite = ciphersuites[i];
            CipherSuite cs = CipherSuite.fromName(ciphersuite);
            if (cs != null) {
                filtered.add(ciphersuite);
            } else {
                if (Debug.isVerbose()) {
                    Debug.println("System property validation fail. Unsupported ciphersuite: " + ciphersuite);
                }
            }
        }
        return filtered.toArray(new String[0]);
    }

    public static boolean isServerTruncatedHmacEnabled() {
        return serverTruncatedHmacEnabled;
    }
    
    public static boolean isServerServerNameIndicationEnabled() {
        return serverServerNameIndicationEnabled;
    }
    
    public static boolean isServerCookieEnabled() {
        return serverCookieEnabled;
    }
    
    public static boolean isDheKeySizeLimited() {
        return dheKeySizeLimited;
    }
    
    public static boolean isServerAllowNullTrustIssuer() {
        return serverAllowNullTrustIssuer;
    }
    
    public static boolean isServerForceHrr() {
        return serverForceHrr;
    }
    
    /**
     * Also true for an invalid value, so a caller that checks this before getServerRecordSizeLimit
     * gets the exception rather than silently skipping the extension.
     */
    public static boolean isServerRecordSizeLimitEnabled() {
        return serverRecordSizeLimit != 0;
    }
    
    /**
     * Returns 0 when the property was absent; callers are expected to check
     * isServerRecordSizeLimitEnabled first.
     */
    public static int getServerRecordSizeLimit() {
        if (serverRecordSizeLimit == -1) {
            throw new IllegalArgumentException(illegalValueMessage + serverRecordSizeLimitLengthKey +
                    ", expected 64 to 16385.");
        }
        return serverRecordSizeLimit;
    }
    
    public static boolean isClientTruncatedHmacEnabled() {
        return clientTruncatedHmacEnabled;
    }
    
    public static boolean isClientServerNameIndicationEnabled() {
        return clientServerNameIndicationEnabled;
    }
    
    /**
     * True for both valid codes and the invalid -1, so only getClientMaxFragmentLength reports a
     * bad value.
     */
    public static boolean isClientMaxFragmentLengthEnabled() {
        return clientMaxFragmentLengthCode != 0;
    }
    
    public static boolean isClientRecordSizeLimitEnabled() {
        return clientRecordSizeLimit != 0;
    }
    
    /**
     * Returns the 1 to 4 code, not the byte length; for "512" this is 1.
     */
    public static int getClientMaxFragmentLength() {
        if (clientMaxFragmentLengthCode == -1) {
            throw new IllegalArgumentException(illegalValueMessage + rsaClientMaxFragmentLengthLengthKey + ", expected one of {512,1024,2048,4096}.");
        }
        return clientMaxFragmentLengthCode;
    }
    
    /**
     * Returns 0 when the property was absent, as on the server side.
     */
    public static int getClientRecordSizeLimit() {
        if (clientRecordSizeLimit == -1) {
            throw new IllegalArgumentException(illegalValueMessage + rsaClientRecordSizeLimitLengthKey +
                    ", expected 64 to 16385");
        }
        return clientRecordSizeLimit;
    }
    
    /**
     * Never returns 0: an absent property yields 1024 and an invalid one throws.
     */
    public static int getClientDheMinKeySize() {
        if (clientDheMinKeySize == -1) {
            throw new IllegalArgumentException(illegalValueMessage + rsaClientDheMinKeySizeKey +
                    ", expected one of {768,1024,2048,3072}.");
        }
        return clientDheMinKeySize;
    }
    
    public static boolean isLayeredSocketUseAvailable() {
        return layeredSocketUseAvailableEnabled;
    }
 
    public static boolean isSocketShutdownPermitNoCloseNotify() {
        return socketShutdownPermitNoCloseNotify;
    }
    
    /**
     * Defaults to 131072 when absent; throws only for values below 32768 or not numeric.
     */
    public static int getMaxAppDataBufSize() {
        if (maxAppDataBufSize == -1) {
            throw new IllegalArgumentException(illegalValueMessage + maxAppDataBufSizeKey +
                    ", must be at least " + minMaxAppDataBufSize + ".");
        }
        return maxAppDataBufSize;
    }
    
    public static boolean isRenegotiationEnabled() {
        return renegotiationEnabled;
    }
    
    /**
     * Read on every call rather than cached during class initialization, so a later change to the
     * property is seen; absent means enabled.
     */
    public static boolean isValidatePrivateKey() {
        String val = getSecurityPropertyOrDefault(validatePrivateKeyKey, "enabled");
        return isEnabledValue(val);
    }
    
    /**
     * Also read on every call; absent means the old behavior is off.
     */
    public static boolean isOldSessionCacheSizeBehavior() {
        String val = getSecurityPropertyOrDefault(sessionCacheSizeOldBehaviorKey, "disabled");
        return isEnabledValue(val);
    }
    
    public static DisabledAlgorithms getDisabledAlgorithms() {
        return disabledAlgorithms;
    }

    public static DhKeySize getEphemeralDhKeySize() {
        return ephemeralDhKeySize;
    }
    
    public static DisabledAlgorithmParser getCertpathDisabledAlgorithms() {
        return certpathDisabledAlgorithms;
    }

    public static boolean isRealAlertsEnabled() {
        return realAlertsEnabled;
    }

    public static boolean isUseExtendedMasterSecret() {
        return useExtendedMasterSecret;
    }
    
    public static boolean isTls13Middlebox() {
        return tls13MiddleboxEnabled;
    }
    
    public static boolean isClientEnableCaExtension() {
        return clientEnableCaExtension;
    }

    public static KeyLimitConfig getKeyLimits() {
        return keyLimits;
    }

    public static int getEphemeralKeyUsageLimit() {
        return ephemeralKeyUsageLimit;
    }

    public static OcspStaplingConfig getOcspStaplingConfig() {
        return ocspStaplingConfig;
    }
    
    /**
     * A Security property that is present, even as an empty string, hides the system property of
     * the same name.
     */
    protected static String getSecurityProperty(String propertyName) {
        String ret = Security.getProperty(propertyName);
        if (ret != null) {
            return ret;
        } else {
            return System.getProperty(propertyName);
        }
    }
    
    /**
     * The same array instance is returned on every call; it was loaded once during class
     * initialization.
     */
    public static String[] getServerProtocols() {
        return serverProtocols;
    }

    public static String[] getClientProtocols() {
        return clientProtocols;
    }
    
    public static String[] getClientCipherSuites() {
        return CipherSuiteLists.clientCipherSuites;
    }

    public static String[] getServerCipherSuites() {
        return CipherSuiteLists.serverCipherSuites;
    }
    
    public static boolean isAllowNullClientAlias() {
        return allowNullClientAlias;
    }

    public static boolean isAllowNonMatchingCaCertEnabled() {
        return allowNonMatchingCaCertEnabled;
    }
    
    public static boolean isEnforceSignatureAlgorithm() {
        return enforceSignatureAlgorithm;
    }
    
    /**
     * If the security property is not found it returns a default value.
     * @param propertyName The name of the property
     * @param defaultValue The default value to be returned if the property is not found 
     * @return The value of the property or the default
     */
    protected static String getSecurityPropertyOrDefault(String propertyName, String defaultValue) {
        // A null defaultValue makes this return null for an absent property, as the callers for
        // key shares and key limits rely on.
        String ret = getSecurityProperty(propertyName);
        return (ret != null) ? ret : defaultValue;
    }
}
