package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.sslj.handshake.Credential.Role;
import com.rsa.sslj.handshake.KeyExchange.KeyExchangeType;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

public class CertAliasKeyManager extends X509ExtendedKeyManager
{
    /**
     * Only these key types are enumerated when importing from a delegate, so delegate aliases held
     * only under other key types are never copied in.
     */
    private static final String[] KEY_TYPES = { "RSA", "DSA", "EC" };
    private static final String[] EMPTY_ALIASES = new String[0];
    private static final String DEFAULT_ALIAS = "default";

    // Holds a list of aliases and credentials populated by a keystore.
    private final Map<String,Credential> entriesByAlias = new HashMap<String,Credential>();
    /**
     * Credentials indexed by their subject key type and also under "TLS13". Filled only for
     * credentials whose subject alias is non-empty.
     */
    private final Map<String,List<Credential>> entriesByKeyType = new HashMap<String,List<Credential>>();

    // A client/server key manager attached to this manager. If it exists, calls for
    // aliases are delegated to it first. This key manager serves as a fall-back
    // when the delegate returns no aliases.
    private X509KeyManager delegate;

    // The signature schemes used when none are supplied.
    private List<SignatureScheme> defaultSignatureSchemes() {
        // A new mutable list on each call, so a caller that changes it cannot affect later calls.
        return new ArrayList<SignatureScheme>(Arrays.asList(new SignatureScheme[] {
                SignatureScheme.RSA_SHA1, SignatureScheme.DSA_SHA1, SignatureScheme.ECDSA_SHA1 }));
    }

    /**
     * Create a key manager based on credentials registered within a keyStore.
     *
     * Credentials are divided based on key type.
     *
     * @param keyStore
     *            The keystore containing the credentials to make available.
     * @param pwd
     *            The keystore password.
     * @param config
     *            The context configuration used to build the credentials.
     *
     * @throws KeyStoreException If there is a problem with the keyStore.
     * @throws NoSuchAlgorithmException If the algorithm for recovering the key cannot be found.
     * @throws UnrecoverableKeyException If the key cannot be recovered from the keyStore.
     */
    public CertAliasKeyManager(final KeyStore keyStore, final char[] pwd, final FipsSslContextConfig config)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // A null keystore yields a manager with no entries and no delegate.
        if (keyStore == null)
            return;

        for (final Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();)
        {
            final String alias = aliases.nextElement();

            if (keyStore.isKeyEntry(alias))
            {
                final Key key = keyStore.getKey(alias, pwd);
                if (key instanceof PrivateKey)
                {
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    // Entries without a chain, or whose leaf is not an X.509 certificate, are
                    // skipped.
                    if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate))
                    {
                        continue;
                    }

                    // registerEntry casts the chain to X509Certificate[]. An array created as
                    // Certificate[] would fail that cast even when every element is an
                    // X509Certificate, so it is copied into a new X509Certificate[].
                    if (!(chain instanceof X509Certificate[]))
                    {
                        final X509Certificate[] newCerts = new X509Certificate[chain.length];
                        System.arraycopy(chain, 0, newCerts, 0, chain.length);

                        chain = newCerts;
                    }

                    registerEntry(alias, (PrivateKey)key, chain, config, Role.UNKNOWN);
                }
            }
        }
    }

    /**
     * Create a Key Manager based on the configuration of the JSSE KeyManager.
     * All the credentials exposed by the JSSE KeyManager are made available
     * within this key manager. The delegate is called first when queries about the
     * credentials are made. If the delegate returns nothing, this manager will
     * return as best it can.
     *
     * @param delegate The delegate key manager used to query for credentials.
     * @param contextConfig Used to build a credential from the delegates configuration.
     */
    public CertAliasKeyManager(X509KeyManager delegate,  final FipsSslContextConfig contextConfig)
    {
        this.delegate = delegate;

        // Cache all entries by the specified key types.
        for (int i = 0; i < KEY_TYPES.length; ++i)
        {
            // Capture all the server names.
            String[] aliases = delegate.getServerAliases(KEY_TYPES[i], null);

            if (aliases != null)
            {
                for (int j = 0; j < aliases.length; ++j)
                {
                    String alias  = aliases[j];
                    X509Certificate[] xcerts = delegate.getCertificateChain(alias);
                    PrivateKey key = delegate.getPrivateKey(alias);
                    if (xcerts != null && xcerts.length > 0 && key != null)
                        registerEntry(alias, key, xcerts, contextConfig, Role.SERVER);
                }
            }

            // Add in all the client names.
            aliases = delegate.getClientAliases(KEY_TYPES[i], null);
            if (aliases != null)
            {
                for (int j = 0; j < aliases.length; ++j)
                {
                    String alias  = aliases[j];
                    X509Certificate[] xcerts = delegate.getCertificateChain(alias);
                    PrivateKey key = delegate.getPrivateKey(alias);
                    if (xcerts != null && xcerts.length > 0 && key != null)
                        registerEntry(alias, key, xcerts, contextConfig, Role.CLIENT);
                }
            }
        }

        // If no aliases were found, try the delegate's entry for the empty alias.
        if (entriesByAlias.isEmpty())
        {
            // Only when no alias of any listed key type was imported. The delegate's entry for the
            // empty alias is stored under "default".
            X509Certificate[] xcerts = delegate.getCertificateChain("");
            PrivateKey key = delegate.getPrivateKey("");
            if (xcerts != null && xcerts.length > 0 && key != null)
                registerEntry(DEFAULT_ALIAS, key, xcerts, contextConfig, Role.UNKNOWN);
        }
    }

    /*
     * Add a credential to the map of entries based on key type.
     */
    private void addEntry(String keyType, Credential cred)
    {
        List<Credential> l = entriesByKeyType.get(keyType);
        if (l == null)
        {
            l = new ArrayList<Credential>();
            entriesByKeyType.put(keyType, l);
        }

        l.add(cred);
    }

    /*
     * Add a credential based on the alias, the key, and the certificate chain.
     */
    private void registerEntry(final String alias, final PrivateKey key, final Certificate[] certs,
                               final FipsSslContextConfig contextConfig, final Role owner)
    {
        // A repeated alias keeps its first key and chain but widens its owner to UNKNOWN. For
        // example, an alias returned both as an RSA server alias and as an RSA client alias ends
        // up usable for both roles, but only as a fall-back in findAliases.
        Credential cred = entriesByAlias.get(alias);
        if (cred != null) {
            cred.setOwner(Role.UNKNOWN);
            return;
        }

        cred = CredentialFactory.create(key, (X509Certificate[])certs, alias, contextConfig, owner);
        // If the factory builds no credential, the alias is not recorded at all.
        if (cred == null)
            return;

        entriesByAlias.put(alias, cred);

        // Only credentials with a non-empty key type are indexed by type.
        String subjectAlias = cred.getSubjectAlias();
        // A credential with an empty subject alias is still found by alias lookups, but never by
        // findAliases or selectCredentials.
        if (!subjectAlias.isEmpty())
        {
            addEntry(subjectAlias, cred);
            // Every typed credential is also listed under "TLS13", the key type used for suites
            // that are neither forward secret nor tied to an exchange type.
            addEntry("TLS13", cred);

            if (Debug.isKeyManager ())
            {
                Debug.println("*** Found key for alias: " + alias);
                Debug.println(certs);
            }
        }
    }

    /*
     * Called by the handshake to select a cipher suite and credential, which are stored in the context.
     */
    public void selectCredentials(HandshakeContext context, List<CipherSuite> supportedSuites, List<SignatureScheme> signatureSchemes,
            List<NamedCurve> namedCurves, SniServerName serverName, ProtocolVersion pv, boolean isClient, SuiteBMode suiteBMode, Principal[] issuers)
    {
        // Without an entry table no credential can be chosen.
        if (entriesByKeyType == null)
        {
            context.setCipherSuite((CipherSuite)null);
            context.setCredential((ValidatedCredential)null);
            return;
        }

        // A signature scheme list is needed to determine if a certificate can be
        // selected; fall back to the defaults when none is given.
        boolean fallbackSet = false;
        List<SignatureScheme> valSchemes = signatureSchemes;
        if (valSchemes == null)
        {
            valSchemes = defaultSignatureSchemes();
        }

        // Convert the issuers list into an X500Principal[].
        if (issuers != null && !(issuers instanceof X500Principal[]))
            issuers = toX500Principals(issuers);

        // The only way this can work is if various credentials are already registered as
        // having particular key types.  And, that the key type can be accessed from the suite.
        for (CipherSuite suite: supportedSuites)
        {
            KeyExchange keyExchange = suite.getKeyExchange();
            KeyExchangeType xchType = keyExchange == null ? null : keyExchange.getExchangeType();
            // ECDH suites need at least one named curve. namedCurves must not be null.
            if (xchType == KeyExchangeType.ECDH && namedCurves.isEmpty())
                continue;

            if (suite.isPsk())
            {
                // PSK suites are taken only on the server side, and they are chosen without a
                // credential.
                if (isClient) continue;

                context.setCipherSuite(suite);
                context.setCredential((ValidatedCredential)null);
                return;
            }

            // Forward-secret suites look up by signature algorithm, others by exchange type, and
            // the rest by "TLS13".
            String keyType = "TLS13";
            if (suite.isForwardSecret())
            {
                keyType = suite.getSignatureAlg();
            }
            else if (xchType != null)
            {
                keyType = xchType.toString();
            }

            List<Credential> entries = entriesByKeyType.get(keyType);
            if (entries == null || entries.isEmpty())
            {
                // No credentials of this type therefore the next.
                continue;
            }

            for (Credential entry: entries)
            {
                if (entry.matchesSuite(suite, valSchemes, namedCurves, suiteBMode, issuers))
                {
                    // With a server name, an exact hostname match ends the search at once.
                    // Otherwise the first match across all suites stays in the context while later
                    // suites are still searched for an exact match. If nothing matches at all, the
                    // context is left unchanged.
                    if (serverName != null)
                    {
                        String serverNameHost = serverName.getHostname();
                        if (entry.getSubjectNames()!= null && entry.getSubjectNames().contains(serverNameHost))
                        {
                            context.setCipherSuite(suite);
                            context.setCredential(new ValidatedCredential(entry, serverNameHost, suite));
                            return;
                        }

                        // ##################################################################################
                        // NOTE: If the hostname is not in the list then the first matching credential
                        //       is kept as a fall-back and the search goes on.
                        // ##################################################################################
                        if (fallbackSet == false)
                        {
                            context.setCipherSuite(suite);
                            context.setCredential(new ValidatedCredential(entry, null, suite));

                            fallbackSet = true;
                        }
                        continue;
                    }

                    // Without a server name the first matching credential is used.
                    context.setCipherSuite(suite);
                    context.setCredential(new ValidatedCredential(entry, null, suite));

                    return;
                }
            }
        }
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        Credential cred = findEntry(alias);
        if (cred == null)
            return null;

        // Returns a new array, so writes by the caller do not reach the stored chain.
        return cred.getCertificates().clone();
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        Credential cred = findEntry(alias);
        if (cred == null)
            return null;

        return cred.getPrivateKey();
    }

    public PublicKey getPublicKey(String alias)
    {
        Credential cred = findEntry(alias);
        if (cred == null)
            return null;

        return cred.getPublicKey();
    }
    /*
     * Find the credential registered under the alias.
     */
    private Credential findEntry(final String alias)
    {
        if (alias == null)
            return null;

        return entriesByAlias.get(alias);
    }

    /*
     * The following methods ask the delegate key manager first, if there is one. If the
     * delegate cannot choose credentials, one is picked from the registered credentials.
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        // Let the delegate have first crack at this.
        String alias = (delegate != null) ? delegate.chooseClientAlias(keyType, issuers, socket) : null;
        // When a delegate exists and SecurityProperties.isAllowNullClientAlias() is true, the
        // delegate's answer is final even if it is null or empty, and local entries are not
        // consulted.
        if ((alias != null && !alias.isEmpty()) || (delegate != null && SecurityProperties.isAllowNullClientAlias()))
            return alias;

        if (keyType == null)
            return null;

        // Otherwise return the first registered alias for any of the key types.
        for (int i = 0; i < keyType.length; ++i)
        {
            // getClientAliases asks the delegate again before falling back to local entries. The
            // first key type that yields any alias wins.
            String[] aliases = getClientAliases(keyType[i], issuers);
            if (aliases != null && aliases.length > 0)
                return aliases[0];
        }

        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        // Let the delegate have first crack at this.
        String alias = (delegate != null) ? delegate.chooseServerAlias(keyType, issuers, socket) : null;
        if (alias != null && !alias.isEmpty())
            return alias;

        if (keyType == null)
            return null;

        // Obtain the server aliases based on the key type and issuers.
        String[] aliases = getServerAliases(keyType, issuers);
        // Both the delegate path and findAliases give either null or a non-empty array, so index 0
        // exists here.
        if (aliases == null)
            return null;

        // Pick the first alias in the list.
        return aliases[0];
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        String[] aliases = delegate != null ? delegate.getClientAliases(keyType, issuers) : null;
        if (aliases != null && aliases.length > 0)
            return aliases;

        return findAliases(keyType, issuers, Role.CLIENT);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        String[] aliases = delegate != null ? delegate.getServerAliases(keyType, issuers) : null;
        if (aliases != null && aliases.length > 0)
            return aliases;

        return findAliases(keyType, issuers, Role.SERVER);
    }

    /*
     * Find the registered aliases for a key type, role and issuer list. Entries of the
     * requested role come first; entries of unknown role are the fall-back.
     */
    private String[] findAliases(String keyType, Principal[] issuers, Role role)
    {
        if (keyType == null)
            return null;

        if (issuers == null)
        {
            // An empty issuer list means no issuer filtering.
            issuers = new X500Principal[0];
        }
        else if (!(issuers instanceof X500Principal[]))
        {
            issuers = toX500Principals(issuers);
        }

        List<String> filteredList = new ArrayList<String>();
        List<String> fallBackList = new ArrayList<String>();

        // X509KeyManager callers name EC keys "EC"; the entries are indexed as "ECDSA".
        List<Credential> entries = entriesByKeyType.get("EC".equals(keyType) ? "ECDSA" : keyType);
        if (entries != null)
        {
            // For each entry, determine if the entry can be used.
            for (Credential entry: entries)
            {
                Role entryUsage = entry.getOwner();
                // Entries owned by the other role are excluded. UNKNOWN entries serve both roles.
                if (entryUsage != role && entryUsage != Role.UNKNOWN)
                    continue;

                // If there are no issuers, every entry qualifies.
                boolean includeEntry = false;
                if (issuers.length > 0)
                {
                    Set<X500Principal> entryIssuers = entry.getIssuers();

                    for (int j = 0; j < issuers.length; ++j)
                    {
                        // Issuers were converted to X500Principal above so that equality against
                        // the entry's issuer set compares like types.
                        if (entryIssuers.contains(issuers[j]))
                        {
                            includeEntry = true;
                            break;
                        }
                    }
                }
                else
                {
                    includeEntry = true;
                }

                if (includeEntry)
                {
                    if (entryUsage == role)
                        filteredList.add(entry.getAlias());
                    else
                        fallBackList.add(entry.getAlias());
                }
            }
        }

        // If a suitable entry was found, then return the list.
        String[] aliases = EMPTY_ALIASES;
        // Role-owned aliases take precedence, and UNKNOWN aliases are used only when there are
        // none. When neither list has entries, null is returned rather than an empty array.
        if (!filteredList.isEmpty())
        {
            aliases = filteredList.toArray(EMPTY_ALIASES);
        }
        else if (!fallBackList.isEmpty())
        {
            aliases = fallBackList.toArray(EMPTY_ALIASES);
        }
        else
        {
            aliases = null;
        }

        return aliases;
    }

    /*
     * Convert the list of principals to X500 principals.
     */
    private X500Principal[] toX500Principals(Principal[] principals)
    {
        ArrayList<X500Principal> x500s = new ArrayList<X500Principal>(principals.length);
        for (int i = 0; i < principals.length; ++i)
        {
            Principal principal = principals[i];
            // Other principal types are rebuilt from getName(). A name that is not a valid
            // distinguished name makes the X500Principal constructor throw
            // IllegalArgumentException.
            X500Principal x500principal = (principal instanceof X500Principal) ? (X500Principal)principal
                        : new X500Principal(principal.getName());

            x500s.add(x500principal);
        }

        return x500s.toArray(new X500Principal[0]);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers,
            SSLEngine engine)
    {
        // Only a delegate of this same class gets the engine-specific call. Any other delegate is
        // still consulted through chooseServerAlias, with a null socket.
        if (delegate instanceof CertAliasKeyManager)
        {
            String alias = ((CertAliasKeyManager)delegate).chooseEngineServerAlias(keyType, issuers, engine);
            if (alias != null && !alias.isEmpty())
                return alias;
        }

        // Obtain the server aliases based on the key type and issuers.
        return chooseServerAlias(keyType, issuers, null);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine)
    {
       // Let a delegate of this type have first crack at this.
        if (delegate instanceof CertAliasKeyManager)
        {
            String alias = ((CertAliasKeyManager)delegate).chooseEngineClientAlias(keyType, issuers, engine);
            if (alias != null && !alias.isEmpty())
                return alias;
        }

        // A null socket is passed, so the delegate's socket-based method sees no connection.
        return chooseClientAlias(keyType, issuers, null);
    }

}
