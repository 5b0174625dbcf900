/*
 * Listens for connections and turns each accepted plain connection into a TLS socket. Construction
 * binds the socket when a port is given, and initialize then copies the FIPS 140 and Suite B modes
 * from the context and loads the initial cipher suites and protocols. The setters only change
 * fields on this object. accept reads those fields under the object lock and configures a fresh
 * SSLEngineImpl for each connection, so a change affects only later accepts. The SSL parameter
 * getter and setter also carry the endpoint identification algorithm and the SNI matchers, which
 * accept passes to each engine.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ByteUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;

/**
 * Implements SSLServerSocket to provide TLS server connectivity. Every
 * accepted connection is wrapped in a TlsSocket driven by a new
 * SSLEngineImpl.
 *
 */
public final class TlsServerSocket extends SSLServerSocket {
    /**
     * The setters keep want and need mutually exclusive, and accept forwards whichever one is
     * true.
     */
    private boolean wantClientAuth;
    private boolean needClientAuth;
    private boolean sessionCreationEnabled;
    private SSLContextImpl context;

    /**
     * Both lists are handed to each engine at accept time. They start out from configure and are
     * replaced by the setters.
     */
    private List<ProtocolVersion> enabledProtocols;
    private List<CipherSuite> enabledCipherSuites;
    /**
     * Defaults to false, so accepted engines run the server side of the handshake unless this is
     * changed.
     */
    private boolean useClientMode;
    /**
     * Set only by setSSLParameters. Until then it is null, and a null value leaves the fresh
     * parameters in accept untouched.
     */
    private Collection<SniMatcher> sniMatchers;

    private FIPS140Mode fipsMode;
    private SuiteBMode suiteBMode;

    private boolean initialized = false;
    private String endpointIdentificationAlgorithm;

    /**
     * Creates a TlsServerSocket with default parameters set for the SSLContextImpl.
     * The TlsServerSocket is unbound at construction.
     * @param context the SSLContextImpl that manages the TlsServerSocket
     * @throws IOException
     */
    public TlsServerSocket(SSLContextImpl context) throws IOException {
        super();
        initialize(context);
    }

    /**
     * Creates a TlsServerSocket with the port selected. It is bound to an available
     * address after construction.
     * @param context the SSLContextImpl that manages the TlsServerSocket
     * @param port the port of the server
     * @throws IOException
     */
    public TlsServerSocket(SSLContextImpl context, int port) throws IOException {
        super(port);
        initialize(context);
    }
        
    /**
     * Creates a TlsServerSocket with the port and max queue length selected. It 
     * is bound to an available address after construction.
     * @param context the SSLContextImpl that manages the TlsServerSocket
     * @param port the port of the server
     * @param backlog the maximum queue length for incoming connection indications (a request to connect)
     * @throws IOException
     */
    public TlsServerSocket(SSLContextImpl context, int port, int backlog) throws IOException {
        super(port, backlog);
        initialize(context);
    }

    /**
     * Creates a TlsServerSocket with the port and max queue length selected and
     * the address to which it binds. It is bound at construction.
     * @param context the SSLContextImpl that manages the TlsServerSocket
     * @param port the port of the server
     * @param backlog the maximum queue length for incoming connection indications (a request to connect)
     * @param address the local address with which the server socket binds
     * @throws IOException
     */
    public TlsServerSocket(SSLContextImpl context, int port, int backlog,
                              InetAddress address) throws IOException {
        super(port, backlog, address);
        initialize(context);
    }
    
    /**
     * Initiates the Server Socket with basic parameters needed.
     * @param context the SSLContextImpl that manages the TlsServerSocket
     */
    private void initialize(SSLContextImpl context) {
        this.context = context;
        // The modes must be set before configure runs, because loading the suites and protocols
        // reads them.
        this.fipsMode = context.getConfig().fipsMode;
        this.suiteBMode = context.getConfig().suiteBMode;
        configure();
        this.sessionCreationEnabled = true;
    }
    
    /**
     * Loads the enabled cipher suites and protocols, taking them from
     * SecurityProperties where they are set there.
     */
    private void configure() {
        enabledCipherSuites = loadCipherSuites();

        String[] serverProtocols = SecurityProperties.getServerProtocols();
        // A non-empty server protocol property goes through setEnabledProtocols, so it is parsed,
        // limited to supported versions and sorted. Otherwise the mode-based version list is used
        // as it is.
        if (serverProtocols.length > 0) {
            this.setEnabledProtocols(serverProtocols);
        } else {
            enabledProtocols = ProtocolVersion.getClientVersions(fipsMode, suiteBMode);
        }

        // Runs after both branches, so whichever source supplied the suites, only those the
        // context offers for servers remain. For example, a property naming a suite the context
        // lacks loses that suite here.
        enabledCipherSuites = CipherSuite.intersect(enabledCipherSuites, context.getServerSuites());

        this.sessionCreationEnabled = true;
    }

    /**
     * Loads the server cipher suites from SecurityProperties, or the defaults
     * for the FIPS 140 and Suite B modes when none are set there.
     * @return a list of the enabled cipher suites
     */
    private List<CipherSuite> loadCipherSuites() {
        String[] serverCipherSuites = SecurityProperties.getServerCipherSuites();
        if (serverCipherSuites.length > 0) {
            return CipherSuite.fromNames(serverCipherSuites);
        } else {
            return CipherSuite.suitesForSuiteB(fipsMode, suiteBMode);
        }
    }

    /**
     * Accepts the connection from a client and returns it as an
     * SSLSocket object. This calls the super()'s accept() and then wraps 
     * the underlying socket with TLS.
     * @throws IOException
     * @return Socket the socket that was created to serve the TLS connection
     */
    @Override
    public synchronized Socket accept() throws IOException  {
        // Blocks until a client connects. Because the object lock is held meanwhile, the
        // synchronized setters wait until this accept returns.
        Socket sock = super.accept();

        // Each connection gets its own engine, configured from the field values at this moment.
        SSLEngineImpl engine = new SSLEngineImpl(context);
        engine.setUseClientMode(useClientMode);
        engine.setEnableSessionCreation(sessionCreationEnabled);
        engine.setProtocols(enabledProtocols);
        engine.setCipherSuites(enabledCipherSuites);

        SSLParameters parameters = new SSLParameters();
        // Want is checked first, but the setters never leave both flags true, so at most one flag
        // reaches the parameters.
        if (wantClientAuth) {
            parameters.setWantClientAuth(wantClientAuth);
        } else if (needClientAuth) {
            parameters.setNeedClientAuth(needClientAuth);
        }

        // Only the SNI matchers go through the reflective wrapper. If sniMatchers is null or the
        // reflection fails, the parameters carry no matchers.
        SniParameters engineParameters = new SniParameters(parameters);
        engineParameters.setSNIMatchers(sniMatchers);
        engine.setSSLParameters(parameters);
        // After setSSLParameters, which would reset it from the fresh parameters.
        engine.setEndpointIdAlgorithm(endpointIdentificationAlgorithm);

        // The accepted socket's remote address and port are passed to the TLS socket, which gives
        // a host string and the port to the engine's setPeer; autoClose is passed as true.
        return new TlsSocket(engine, sock, sock.getInetAddress(), sock.getPort(), true);
    }
    
    /**
     * @return a boolean denoting if session creation is enabled in this server
     */
    @Override
    public synchronized boolean getEnableSessionCreation() {
        return sessionCreationEnabled;
    }
    
    /**
     * Establishes the session creation on the server socket
     * @param enabled a boolean denoting if session creation is enabled in this server
     */
    @Override
    public synchronized void setEnableSessionCreation(boolean enabled) {
        sessionCreationEnabled = enabled;
    }
    
    /**
     * Returns the currently enabled cipher suites
     * @return an array of strings containing the names of the currently enabled cipher suites
     */
    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return ByteUtil.toStringArray(enabledCipherSuites);
    }
    
    /**
     * Establishes the cipher suites currently enabled
     * @param suites an array of strings containing the names of the currently enabled cipher suites
     */
    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        // A null array is rejected before any field changes, so the previously enabled suites stay
        // in place.
        if (null == suites) {
            throw new IllegalArgumentException("Cipher suite names cannot be null");
        }
        enabledCipherSuites = CipherSuite.fromNames(suites);
        CipherSuite.validateSuiteB(
                suiteBMode,
                enabledCipherSuites
        );
        // Unlike configure, which uses CipherSuite.intersect, this filters the list in place.
        // Names the context does not offer for servers are dropped silently rather than reported.
        enabledCipherSuites.retainAll(context.getServerSuites());
    }
    
    /**
     * Returns the list of cipher suites that are supported by this server and the context it
     * was created in
     * @return an array of strings containing the names of the supported cipher suites
     */
    @Override
    public String[] getSupportedCipherSuites() {
        // Reports every suite the FIPS 140 and Suite B modes allow, regardless of what the context
        // offers or what is enabled.
        return ByteUtil.toStringArray(CipherSuite.suitesForMode(fipsMode, suiteBMode));
    }
    
    /**
     * Returns the currently enabled protocols
     * @return a String array of the list of enabled protocols
     */
    @Override
    public synchronized String[] getEnabledProtocols() {
        return ByteUtil.toStringArray(this.enabledProtocols);
    }
    
    /**
     * Sets the protocols enabled for accepted connections
     * @param protocols a String[] containing the SSL versions to enable
     */
    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        // Parsing applies the modes. retainAll then keeps only supported versions, and the sort
        // puts them in ProtocolVersion's natural order, so the enabled list does not depend on the
        // order the caller gave.
        this.enabledProtocols = ProtocolVersion.parseEnabled(protocols, fipsMode, suiteBMode);
        List<ProtocolVersion> supported = ProtocolVersion.getSupportedVersions(fipsMode, suiteBMode);
        enabledProtocols.retainAll(supported);
        Collections.sort(enabledProtocols);
    }
    
    /**
     * Returns the list of supported protocols for this server socket connections
     * @return a String array of the supported protocols
     */
    @Override
    public String[] getSupportedProtocols() {
        return ByteUtil.toStringArray(ProtocolVersion.getSupportedVersions(fipsMode, suiteBMode));
    }
    
    /**
     * Returns a boolean denoting if the server requires client authentication
     * @return boolean denoting if the server requires client authentication
     */
    @Override
    public synchronized boolean getNeedClientAuth() {
        return needClientAuth;
    }
    
    /**
     * Sets the parameter of the server if client authentication should be required
     * @param needClientAuth boolean denoting setting if client authentication is 
     * required on this server
     */
    @Override
    public synchronized void setNeedClientAuth(boolean needClientAuth) {
        // Setting need always clears want, so whichever of the two setters is called last wins.
        // For example, setWantClientAuth(true) followed by setNeedClientAuth(true) leaves need
        // true and want false.
        this.needClientAuth = needClientAuth;
        this.wantClientAuth = false;
    }
    
    /**
     * Returns a boolean denoting if the server wants the client to authenticate
     * @return boolean denoting if the server wants the client to authenticate
     */
    @Override
    public synchronized boolean getWantClientAuth() {
        return wantClientAuth;
    }
    
    /**
     * Sets the parameter of the server if it wants client authentication
     * @param wantClientAuth boolean denoting setting if client authentication is 
     * wanted from clients the server connects to
     */
    @Override
    public synchronized void setWantClientAuth(boolean wantClientAuth) {
        // The mirror of setNeedClientAuth: it clears need, so accept never sets both flags.
        this.wantClientAuth = wantClientAuth;
        this.needClientAuth = false;
    }
    
    /**
     * Returns a boolean denoting if accepted sockets use client mode
     * @return boolean denoting if accepted sockets use client mode
     */
    @Override
    public synchronized boolean getUseClientMode() {
        return useClientMode;
    }
    
    /**
     * Sets the client mode used by accepted sockets
     * @param useClientMode boolean denoting if accepted sockets will be handshaking 
     * in client mode.
     */
    @Override
    public synchronized void setUseClientMode(boolean useClientMode) {
        // Affects only sockets accepted afterwards, because accept copies the value into each new
        // engine.
        this.useClientMode = useClientMode;
    }
    
    /**
     * The human readable string of the socket, showing details.
     * @return the TlsServerSocket's field values
     */
    @Override
    public synchronized String toString() {
        return "wantClientAuth: " + wantClientAuth +
                ", needClientAuth: " + needClientAuth +
                ", sessionCreationEnabled: " + sessionCreationEnabled +
                "\n  enabledProtocols: " + enabledProtocols.toString() +
                "\n  enabledCipherSuites: " + enabledCipherSuites.toString();
    }

    @Override
    public SSLParameters getSSLParameters() {
        // The superclass fills the standard fields from this socket's getters. The endpoint
        // algorithm and SNI matchers that setSSLParameters saved are then added.
        SSLParameters sslParameters = super.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm(endpointIdentificationAlgorithm);
        // A null sniMatchers leaves the matchers as the superclass produced them.
        new SniParameters(sslParameters).setSNIMatchers(sniMatchers);
        return sslParameters;
    }

    @Override
    public void setSSLParameters(SSLParameters parameters) {
        // The superclass applies the suites, protocols and client-auth flags through this object's
        // setters, so the usual filtering and want/need exclusivity still apply.
        super.setSSLParameters(parameters);
        endpointIdentificationAlgorithm = parameters.getEndpointIdentificationAlgorithm();
        // Stored for accept. A reflection failure stores null, which accept then treats as having
        // no matchers.
        sniMatchers = new SniParameters(parameters).getSNIMatchers();
    }

}
