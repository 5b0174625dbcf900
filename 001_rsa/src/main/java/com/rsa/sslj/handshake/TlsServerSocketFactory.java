/*
 * Creates TLS server sockets tied to one SSLContextImpl, choosing the TlsServerSocket constructor
 * that matches the requested port, backlog and local address. The cipher suite lists it reports
 * are computed directly from the context's FIPS 140 and Suite B modes.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

import com.rsa.jsse.engine.util.ByteUtil;

public final class TlsServerSocketFactory extends SSLServerSocketFactory {
    private final SSLContextImpl context;

    /**
     * @param   context the context for the underlying TlsServerSocket objects
     */ 
    public TlsServerSocketFactory(SSLContextImpl context) {
        this.context = context;
    }
    
    /**
     * Returns the default cipher suites for the FIPS 140 and Suite B modes
     * of the context.
     * @return  an array of the default Cipher Suites
     */
    @Override
    public String[] getDefaultCipherSuites() {
        // Uses only the mode defaults. A created TlsServerSocket prefers server suites from
        // SecurityProperties and intersects them with the context's server suites, so its enabled
        // list can differ from this one.
        return ByteUtil.toStringArray(CipherSuite.suitesForSuiteB(context.getConfig().fipsMode, context.getConfig().suiteBMode));
    }
    
    /**
     * @return  an array of the supported cipher suites
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return ByteUtil.toStringArray(CipherSuite.suitesForMode(context.getConfig().fipsMode, context.getConfig().suiteBMode));
    }     
    
    /**
     * @throws IOException
     * @return ServerSocket
     */
    @Override
    public ServerSocket createServerSocket() throws IOException {
        // Returns an unbound socket, so bind must be called before accept.
        return new TlsServerSocket(context);
    }
    
    /**
     * @param port the port for the ServerSocket
     * @throws IOException
     * @return ServerSocket
     */
    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // Binds immediately to the port on all local addresses; port 0 lets the system pick a free
        // port.
        return new TlsServerSocket(context, port);
    }
    
    /**
     * @param port the port for the ServerSocket
     * @param backlog the backlog for the ServerSocket
     * @throws IOException
     * @return ServerSocket
     */
    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new TlsServerSocket(context, port, backlog);
    }
    
    /**
     * @param port the port for the ServerSocket
     * @param backlog the backlog for the ServerSocket
     * @param address the address for the TlsServerSocket
     * @throws IOException
     * @return ServerSocket
     */
    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        // A null address binds to all local addresses, as the plain ServerSocket constructor does.
        return new TlsServerSocket(context, port, backlog, address);
    }
}
