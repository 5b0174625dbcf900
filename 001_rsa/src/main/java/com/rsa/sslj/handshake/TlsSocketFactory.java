/*
 * Creates client TLS sockets tied to one SSLContextImpl. The host variants connect immediately,
 * the no-argument variant returns an unconnected socket, and the layering variant wraps an
 * existing socket without resolving the host. The cipher suite lists it reports are computed from
 * the context's FIPS 140 and Suite B modes.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import com.rsa.jsse.engine.util.ByteUtil;

public final class TlsSocketFactory extends SSLSocketFactory {
    private final SSLContextImpl context;
    
    /**
     * @param context the context for the created TlsSocket objects
     */
    public TlsSocketFactory(SSLContextImpl context) {
        this.context = context;
    }
    
    /**
     * Returns the default cipher suites for the FIPS 140 and Suite B modes
     * of the context.
     * @return  an array of the default Cipher Suites
     */
    @Override
    public String[] getDefaultCipherSuites() {
        // Computed from the mode defaults, not read from any created socket's engine.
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
     * @return Socket
     */
    @Override
    public Socket createSocket() throws IOException {
        // Unconnected; a later connect sets the engine's peer from the address it is given.
        return new TlsSocket(context);
    }
    
    /**
     * @param host the hostname for the TlsSocket
     * @param port the port to connect the TlsSocket
     * @return Socket
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // getByName may throw UnknownHostException before any socket exists. The resolved address
        // keeps the name that was given, so the peer becomes that name, while an IP literal has no
        // host name and the peer is the literal.
        return new TlsSocket(context, InetAddress.getByName(host), port);
    }
    
    /**
     * @param host the address for the TlsSocket
     * @param port the port to connect the TlsSocket
     * @return Socket
     */
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
            return new TlsSocket(context, host, port);
    }
    
    /**
     * @param host the hostname for the TlsSocket
     * @param port the port to connect the TlsSocket
     * @param clientHost the address for the Client at this end of the connection
     * @param clientPort the port for the ClientSocket
     * @return Socket
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress clientHost,
                               int clientPort) throws IOException {
        // Same resolution and peer rule as the two-argument String variant, but the connection
        // starts from the given local address and port.
        return new TlsSocket(context, InetAddress.getByName(host), port,
                                clientHost, clientPort);
    }
    
    /**
     * @param host the address for the TlsSocket
     * @param port the port to connect the TlsSocket
     * @param clientHost the address for the Client at this end of the connection
     * @param clientPort the port for the ClientSocket
     * @return Socket
     */
    @Override
    public Socket createSocket(InetAddress host, int port,
                               InetAddress clientHost, int clientPort) throws IOException {
        return new TlsSocket(context, host, port, clientHost, clientPort);
    }
    
    /**
     * @param socket the existing socket to layer TLS over
     * @param host the hostname of the peer
     * @param port the port of the peer
     * @param autoClose passed on to the created TlsSocket
     * @return Socket
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
        // No resolution happens here. The host string becomes the peer exactly as given, and a
        // null host leaves the peer unset.
        return new TlsSocket(context, socket, host, port, autoClose);
    }
}
