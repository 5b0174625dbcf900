package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

/**
 * Parameters that affect online certificate status protocol stapling.
 */
public class OcspStaplingConfig
{
    // local constants
    
    private static final String CLIENT_STATUS_REQUEST_PROP = "jdk.tls.client.enableStatusRequestExtension";
    private static final String OCSP_SEND_NONCE_PROP = "com.rsa.ssl.client.ocsp.sendnonce";
    private static final String SERVER_STATUS_REQUEST_PROP = "jdk.tls.server.enableStatusRequestExtension";
    private static final String RESPONDER_URI_PROP = "jdk.tls.stapling.responderURI";
    private static final String RESPONDER_OVERRIDE_PROP = "jdk.tls.stapling.responderOverride";
    private static final String RESPONSE_TIMEOUT_PROP = "jdk.tls.stapling.responseTimeout";
    private static final String IGNORE_EXTENSIONS_PROP = "jdk.tls.stapling.ignoreExtensions";
    private static final String CACHE_SIZE_PROP = "jdk.tls.stapling.cacheSize";
    private static final String CACHE_LIFETIME_PROP = "jdk.tls.stapling.cacheLifetime";

    private static final String PREFIX_VALUE = " value: ";
    private static final String PREFIX_INVALID = "Invalid ";

    /**
     * Defaults: a 5000 ms (5 s) timeout, a 3600 s (1 hour) cache lifetime and a cache size of 256.
     */
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final int DEFAULT_LIFETIME_SECONDS = 3600;
    private static final int DEFAULT_CACHE_SIZE = 256;
    
    // members
    
    private boolean clientEnabled;
    private boolean sendNonce;
    private boolean serverEnabled;
    private String responderUri;
    private boolean responderOverride;
    private int responseTimeout;
    private boolean ignoreExtensions;
    private int cacheSize;
    private int cacheLifetime;

    // constructors
    
    /**
     * Constructor to initialise the configuration from security properties.
     */
    protected OcspStaplingConfig()
    {
        // Find the client status request extension setting
        parseClientEnabled(SecurityProperties.getSecurityPropertyOrDefault(CLIENT_STATUS_REQUEST_PROP, null));

        // Find the client status request nonce setting
        parseSendNonce(SecurityProperties.getSecurityPropertyOrDefault(OCSP_SEND_NONCE_PROP, null));

        // Find the server status request extension setting
        parseServerEnabled(SecurityProperties.getSecurityPropertyOrDefault(SERVER_STATUS_REQUEST_PROP, null));

        // Find the responder URI for the OCSP stapling client
        parseResponderUri(SecurityProperties.getSecurityPropertyOrDefault(RESPONDER_URI_PROP, null));

        // Find the responder override option
        parseResponderOverride(SecurityProperties.getSecurityPropertyOrDefault(RESPONDER_OVERRIDE_PROP, null));

        // Find the responder response timeout
        parseResponseTimeout(SecurityProperties.getSecurityPropertyOrDefault(RESPONSE_TIMEOUT_PROP, null));

        // Find the OCSP extension policy
        parseIgnoreExtensions(SecurityProperties.getSecurityPropertyOrDefault(IGNORE_EXTENSIONS_PROP, null));

        // Find the OCSP response cache size
        parseCacheSize(SecurityProperties.getSecurityPropertyOrDefault(CACHE_SIZE_PROP, null));
        
        // Find the OCSP response cache lifetime
        parseCacheLifetime(SecurityProperties.getSecurityPropertyOrDefault(CACHE_LIFETIME_PROP, null));
    }

    // mutators
    
    private void parseCacheLifetime(String lifeString)
    {
        // A missing or non-numeric value gives 3600. Zero and negative numbers are kept as they
        // are; only the timeout rejects negatives.
        int lifetime = DEFAULT_LIFETIME_SECONDS;
        if (lifeString != null)
        {
            try
            {
                lifetime = Integer.parseInt(lifeString);
            }
            catch (NumberFormatException e)
            {
                if (Debug.isVerbose())
                {
                    Debug.println(PREFIX_INVALID + CACHE_LIFETIME_PROP + PREFIX_VALUE + lifeString);
                }
            }
        }
        cacheLifetime = lifetime;
    }

    private void parseCacheSize(String sizeString)
    {
        // A missing or non-numeric value gives 256. There is no range check, so 0 or negative
        // values pass through.
        int size = DEFAULT_CACHE_SIZE;
        if (sizeString != null)
        {
            try
            {
                size = Integer.parseInt(sizeString);
            }
            catch (NumberFormatException e)
            {
                if (Debug.isVerbose())
                {
                    Debug.println(PREFIX_INVALID + CACHE_SIZE_PROP + PREFIX_VALUE + sizeString);
                }
            }
        }
        cacheSize = size;
    }

    private void parseClientEnabled(String clientStatusRequestString)
    {
        // Enabled by default on the client. Any value other than "true" or "false", such as "yes",
        // also gives true.
        clientEnabled = parseBoolean(clientStatusRequestString, true);
        if (Debug.isVerbose())
        {
            Debug.println("The status_request extension is " + (clientEnabled ? "enabled" : "disabled") + " for the client");
        }
    }

    private void parseSendNonce(String sendNonceString)
    {
        // A nonce is sent by default, and unrecognised values keep that default.
        sendNonce = parseBoolean(sendNonceString, true);
        if (Debug.isVerbose())
        {
            Debug.println("The status_request extension will " + (sendNonce ? "" : "not ") + "include an OCSP nonce");
        }
    }

    private void parseServerEnabled(String serverStatusRequestString)
    {
        // Disabled by default on the server, so only an explicit "true" turns it on.
        serverEnabled = parseBoolean(serverStatusRequestString, false);
        if (Debug.isVerbose())
        {
            Debug.println("The status_request extension is " + (serverEnabled ? "enabled" : "disabled") + " for the server");
        }
    }

    private void parseResponderUri(String responderUri)
    {
        // An empty string is treated like an absent property, so the stored URI is either null or
        // non-empty.
        if (responderUri != null && !responderUri.isEmpty())
        {
            this.responderUri = responderUri;
        }
        else
        {
            this.responderUri = null;
        }
        if (Debug.isVerbose())
        {
            Debug.println("The OCSP responder URI is " + (this.responderUri != null ? this.responderUri : "not set"));
        }
    }

    private void parseResponderOverride(String responseOverrideString)
    {
        // Off unless the property is exactly "true", ignoring case.
        responderOverride = parseBoolean(responseOverrideString, false);
        if (Debug.isVerbose())
        {
            Debug.println("The OCSP responder override flag is " + responderOverride);
        }
    }

    private void parseResponseTimeout(String timeoutString)
    {
        int timeoutMs = DEFAULT_TIMEOUT_MS;

        if (timeoutString != null)
        {
            try
            {
                timeoutMs = Integer.parseInt(timeoutString);

                // A negative value is reset to the default first and then sent to the same log
                // path as unparsable text. Zero is accepted.
                if (timeoutMs < 0)
                {
                    timeoutMs = DEFAULT_TIMEOUT_MS;
                    throw new NumberFormatException();
                }
            }
            catch (NumberFormatException e)
            {
                if (Debug.isVerbose())
                {
                    Debug.println(PREFIX_INVALID + RESPONSE_TIMEOUT_PROP + PREFIX_VALUE + timeoutString);
                }
            }
        }
        // Always 5000 or a value of zero or more.
        responseTimeout = timeoutMs;
        if (Debug.isVerbose())
        {
            Debug.println("The OCSP response timeout is " + responseTimeout + " milliseconds");
        }
    }

    private void parseIgnoreExtensions(String extensionsString)
    {
        // Off unless the property is exactly "true", ignoring case.
        ignoreExtensions = parseBoolean(extensionsString, false);
        if (Debug.isVerbose())
        {
            Debug.println("The ignore OCSP extensions flag is " + ignoreExtensions);
        }
    }

    /**
     * Returns the boolean value represented by the string, or the default value when the string is neither "true" nor "false".
     */
    private boolean parseBoolean(String input, boolean defaultVal)
    {
        if (input != null)
        {
            // Only the exact words are recognised, ignoring case. Whitespace is not trimmed, so "
            // true" gives the default.
            if (input.equalsIgnoreCase("true"))
            {
                return true;
            }
            else if (input.equalsIgnoreCase("false"))
            {
                return false;
            }
        }
        return defaultVal;
    }

    // accessors
    
    /**
     * Get flag for enabling status_request extension on client.
     */
    public boolean isClientEnabled()
    {
        return clientEnabled;
    }

    /**
     * Get flag for including an OCSP nonce in the status_request extension.
     */
    public boolean isSendNonce()
    {
        return sendNonce;
    }

    /**
     * Get flag for enabling status_request extension on server.
     */
    public boolean isServerEnabled()
    {
        return serverEnabled;
    }

    /**
     * Get OCSP responder URI.
     */
    public String getResponderUri()
    {
        // Null when the property was absent or empty.
        return responderUri;
    }

    /**
     * Get the OCSP responder override flag.
     */
    public boolean isResponderOverride()
    {
        return responderOverride;
    }

    /**
     * Get the timeout in milliseconds for waiting for an OCSP response.
     */
    public int getResponseTimeout()
    {
        // In milliseconds, zero or more.
        return responseTimeout;
    }

    /**
     * Get the flag for ignoring OCSP extensions.
     */
    public boolean isIgnoreExtensions()
    {
        return ignoreExtensions;
    }

    /**
     * Get the OCSP response cache size.
     */
    public int getCacheSize()
    {
        return cacheSize;
    }

    /**
     * Get the OCSP response cache lifetime.
     */
    public int getCacheLifetime()
    {
        // In seconds, as read from the property.
        return cacheLifetime;
    }
    
}
