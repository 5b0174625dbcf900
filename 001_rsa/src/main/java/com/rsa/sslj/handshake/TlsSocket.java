/*
 * Presents an SSLEngineImpl as a blocking SSLSocket over a plain Socket. Every constructor funnels
 * into one that builds a SocketEngineDriver for the socket and engine, plus record input and
 * output streams over that driver, so reads, writes, closing and shutdown state all go through the
 * driver. TLS settings such as suites, protocols, client mode and client auth are forwarded to the
 * engine. Socket options, addresses and binding are forwarded to the plain socket. The client-side
 * constructors create their own engine in client mode, while the package-private engine
 * constructor keeps whatever mode the caller set.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * TlsSocket is an SSLSocket implementation that runs TLS over a plain
 * Socket through an SSLEngineImpl.
 *
 */
public final class TlsSocket extends SSLSocket {
    
    private static final String UNSUPPORTED_OPERATION_MESSAGE =
            "This method is not supported by SSLSockets";
    
    private final Socket socket;
    private final SSLEngineImpl engine;
    /**
     * Shared by both streams and by the close, shutdown and handshake methods. It receives the
     * autoClose flag for the plain socket.
     */
    private final SocketEngineDriver socketImpl;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    /**
     * Set only by setSSLParameters and read back by getSSLParameters; it is null until
     * setSSLParameters runs.
     */
    private String endpointIdentificationAlgorithm;

    /*
     * Create an unconnected SSLSocket that implements TLS.
     */
    public TlsSocket(SSLContextImpl context) throws IOException {
        // Builds an unconnected plain socket with no peer. The null address skips setPeer, so port
        // -1 is never used, and the peer comes from a later connect.
        this(context, SocketFactory.getDefault().createSocket(), (String) null, -1, true);
    }
    
    public TlsSocket(SSLContextImpl context,
                        InetAddress address,
                        int port) throws IOException {
        // The default factory connects the plain socket before this constructor returns, and the
        // given address becomes the engine's peer.
        this(context, SocketFactory.getDefault().createSocket(
                address, port), address, port, true);
    }

    public TlsSocket(SSLContextImpl context,
                        InetAddress address,
                        int port,
                        InetAddress clientAddress,
                        int clientPort) throws IOException {
        // Connects from the given local address and port, while the remote address still becomes
        // the peer.
        this(context, SocketFactory.getDefault().createSocket(
                address, port, clientAddress, clientPort), address, port, true);
    }

    private TlsSocket(SSLContextImpl context,
                         Socket socket,
                         InetAddress address,
                         int port,
                         boolean autoClose) {
        // The engine chain runs first, so setUseClientMode and setEndpointIdAlgorithm reach an
        // engine that already has its driver and peer. The endpoint field has not been assigned
        // yet at this point, so null is passed.
        this(new SSLEngineImpl(context), socket, address, port, autoClose);
        engine.setUseClientMode(true);
        engine.setEndpointIdAlgorithm(endpointIdentificationAlgorithm);
    }

    public TlsSocket(SSLContextImpl context,
                         Socket socket,
                         String address,
                         int port,
                         boolean autoClose) {
        // Same as the InetAddress variant, but it keeps the host string exactly as given without
        // resolving it, so a layered socket reports the caller's host name as the peer.
        this(new SSLEngineImpl(context), socket, address, port, autoClose);
        engine.setUseClientMode(true);
        engine.setEndpointIdAlgorithm(endpointIdentificationAlgorithm);
    }

    /**
     * TlsServerSocket.accept uses this constructor with an engine that is already configured. It
     * leaves client mode alone and converts the address to a host string before setting the peer.
     */
    TlsSocket(SSLEngineImpl engine,
                         Socket socket,
                         InetAddress address,
                         int port,
                         boolean autoClose) {
        this(engine, socket, autoClose);
        if (address != null) {
            engine.setPeer(toHostString(address), port);
        }
    }

    private TlsSocket(SSLEngineImpl engine,
                         Socket socket,
                         String address,
                         int port,
                         boolean autoClose) {
        this(engine, socket, autoClose);
        if (address != null) {
            engine.setPeer(address, port);
        }
    }

    /**
     * The base constructor creates the driver first, because both record streams are built over
     * it.
     */
    private TlsSocket(SSLEngineImpl engine,
                         Socket socket,
                         boolean autoClose) {
        this.engine = engine;
        this.socket = socket;
        this.socketImpl = new SocketEngineDriver(this.socket, this.engine, autoClose, this);
        this.inputStream = new RecordInputStream(socketImpl);
        this.outputStream = new RecordOutputStream(socketImpl);
    }
    
    /**
     * Returns the host name of the address if it is known, otherwise its
     * textual IP address.
     * @param adr the InetAddress that is the address of the device that is
     * connected to the socket.
     * @return the host name or address, or null for a null address.
     */
    private static String toHostString(InetAddress adr) {
        if (adr == null) {
            return null;
        }
        // InetAddress.toString gives "hostname/literal", and the part before the slash is used
        // when there is one. With no host name the string starts with the slash (index 0), and
        // index < 1 sends that case to the literal address.
        String str = adr.toString();
        int index = str.indexOf("/");
        if (index < 1) {
            return adr.getHostAddress();
        }
        return str.substring(0, index);
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        socketImpl.addHandshakeListener(listener);
    }
    
    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        socketImpl.removeHandshakeListener(listener);
    }
    
    @Override
    public String[] getEnabledCipherSuites() {
        // The TLS configuration getters and setters from here on forward to the engine, so they
        // act on the same state the handshake uses.
        return engine.getEnabledCipherSuites();
    }
    
    @Override
    public void setEnabledCipherSuites(String[] suites) {
        engine.setEnabledCipherSuites(suites);
    }
    
    @Override
    public String[] getSupportedCipherSuites() {
        return engine.getSupportedCipherSuites();
    }
    
    @Override
    public String[] getEnabledProtocols() {
        return engine.getEnabledProtocols();
    }
    
    @Override
    public void setEnabledProtocols(String[] protocols) {
        engine.setEnabledProtocols(protocols);
    }
     
    @Override
    public String[] getSupportedProtocols() {
        return engine.getSupportedProtocols();
    }
    
    @Override
    public SSLSession getSession() {
       try {
            // Asking for the session starts the handshake if none has run yet, so this call may
            // carry out a full handshake.
            socketImpl.startHandshakeIfNeeded();
        } catch (IOException e) {
            // return the null session when the handshake fails
            return SSLSessionImpl.NULL_SESSION;
        }
        return engine.currentSession();
    }
    
    @Override
    public SSLSession getHandshakeSession() {
        // Unlike getSession, this does not trigger a handshake; it returns whatever in-progress
        // session the engine holds.
        return engine.handshakeSession();
    }
    
    @Override
    public boolean getUseClientMode() {
        return engine.getUseClientMode();
    }
    
    @Override
    public void setUseClientMode(boolean useClientMode) {
        engine.setUseClientMode(useClientMode);
    }
    
    @Override
    public boolean getWantClientAuth() {
        return engine.getWantClientAuth();
    }
    
    @Override
    public void setWantClientAuth(boolean want) {
        engine.setWantClientAuth(want);
    }
    
    @Override
    public boolean getNeedClientAuth() {
        return engine.getNeedClientAuth();
    }
    
    @Override
    public void setNeedClientAuth(boolean need) {
        engine.setNeedClientAuth(need);
    }
    
    @Override
    public boolean getEnableSessionCreation() {
        return engine.getEnableSessionCreation();
    }
    
    @Override
    public void setEnableSessionCreation(boolean flag) {
        engine.setEnableSessionCreation(flag);
    }
    
    /**
     * @param flag the flag passed on to the engine.
     */
    public void setSessionEnabled(boolean flag) {
        // The flag goes to the engine's allow-unsafe-renegotiation setting, not to session
        // creation, which setEnableSessionCreation controls.
        engine.setAllowUnsafeRenegotiation(flag);
    }
    
    /**
     * Starts the handshake and then writes zero bytes to the connection.
     * @throws IOException - either from socketImpl.startHandshake() or 
     * socketImpl.write if an alert or error is encountered
     */
    @Override
    public void startHandshake() throws IOException {
        // The handshake runs first. The zero-length write then goes through the same driver write
        // path as application data, and its exceptions reach the caller.
        socketImpl.startHandshake();
        
        socketImpl.write(new byte[0], 0, 0); // Always write nothing
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }
    
    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }
    
    @Override
    public void bind(SocketAddress localAddr) throws IOException {
        // Binds the plain socket directly, without involving the driver.
        socket.bind(localAddr);
    }
    
    /**
     * @see java.net.Socket#close()
     * @throws IOException - from the socketImpl.close() method in SocketEngineDriver
     */
     @Override
    public synchronized void close() throws IOException {
        // Closing goes through the driver, which holds the autoClose flag, rather than straight to
        // the plain socket.
        socketImpl.close();
    }

    @Override
    public void connect(SocketAddress endPoint) throws IOException {
        // A zero timeout makes the underlying connect wait without a limit.
        this.connect(endPoint, 0);
    }

    /**
     * Connects the underlying socket and, for an InetSocketAddress, passes
     * its host and port to the engine as the peer.
     * @param endPoint the address and port to connect and set the Socket's peer name
     * @param timeout the connect timeout passed to the underlying socket
     */
    @Override
    public void connect(SocketAddress endPoint, int timeout) throws IOException {
        // The plain socket connects before the peer is recorded, so a failed connect leaves the
        // engine's peer unchanged.
        socket.connect(endPoint, timeout);

        if (endPoint instanceof InetSocketAddress) {
            InetSocketAddress addr = (InetSocketAddress) endPoint;
            String host;
            // An unresolved address has no IP, so its host name is used as given, while a resolved
            // one goes through toHostString. Other SocketAddress types leave the peer unset.
            if (addr.isUnresolved()) {
                host = addr.getHostName();
            } else {
                host = toHostString(addr.getAddress());
            }
            if (host != null) {
                engine.setPeer(host, addr.getPort());
            }
        }
    }

    @Override
    public SocketChannel getChannel() {
        // No NIO channel is exposed, so callers must use the streams.
        return null;
    }
    
    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }
    
    @Override
    public boolean getKeepAlive() throws SocketException {
        return socket.getKeepAlive();
    }
    
    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }
    
    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }
    
    /**
     * @throws SocketException always, as this is not supported by SSLSockets
     */
    @Override
    public boolean getOOBInline() throws SocketException {
        throw new SocketException(UNSUPPORTED_OPERATION_MESSAGE);      
    }
    
    @Override
    public int getPort() {
        return socket.getPort();
    }
    
    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return socket.getReceiveBufferSize();
    }
    
    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return socket.getReuseAddress();
    }
    
    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        return socket.getSendBufferSize();
    }
    
    @Override
    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }
    
    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }
    
    @Override
    public int getTrafficClass() throws SocketException {
        return socket.getTrafficClass();
    }
    
    @Override
    public boolean isBound() {
        return socket.isBound();
    }
    
    @Override
    public boolean isClosed() {
        // The closed state comes from the driver rather than the plain socket's isClosed, so it
        // reflects the TLS connection.
        return !socketImpl.isOpen();
    }

   @Override
    public boolean isConnected() {
        return socket.isConnected();
    }
    
    @Override
    public boolean isInputShutdown() {
        // Input and output shutdown are tracked by the driver's inbound and outbound state, not by
        // the plain socket's shutdown flags.
        return socketImpl.isInboundDone();
    }
    
    @Override
    public boolean isOutputShutdown() {
        return socketImpl.isOutboundDone();
    }
    
    @Override
    public void sendUrgentData(int value) throws IOException {
        // Always throws, as both OOBInline accessors do.
        throw new SocketException(UNSUPPORTED_OPERATION_MESSAGE);
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        socket.setKeepAlive(keepAlive);
    }

    @Override
    public void setOOBInline(boolean oobinline) throws SocketException {
        throw new SocketException(UNSUPPORTED_OPERATION_MESSAGE);
    }
    
    @Override
    public void setPerformancePreferences(int connectionTime,
                                             int latency,
                                             int bandwidth) {
        socket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    @Override
    public void setReuseAddress(boolean reuse) throws SocketException {
        socket.setReuseAddress(reuse);
    }
    
    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException {
        socket.setSendBufferSize(size);
    }
    
    @Override
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        socket.setSoLinger(on, timeout);
    }
    
    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }
    
    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }
    
    @Override
    public void setTrafficClass(int value) throws SocketException {
        socket.setTrafficClass(value);
    }
    
    @Override
    public void shutdownInput() {
        // Marks inbound as done in the driver only; the plain socket's input is not shut down.
        socketImpl.setInboundDone();
    }

    @Override
    public void shutdownOutput() throws IOException {
        // Delegates to the driver's outbound shutdown, which may throw IOException, whereas
        // shutdownInput cannot throw.
        socketImpl.shutdownOutbound();
    }

    /**
     * The human readable string of the socket, showing details.
     * @return the socket's mode and current session details
     */
    @Override
    public String toString() {
        // With no session yet, the suite and protocol are left out of the string.
        SSLSession s = engine.currentSession();

        if (getUseClientMode()) {
            return "ClientMode" + (s == null ? "" :
                    ", CipherSuite: " + s.getCipherSuite() +
                    ", Protocol: " + s.getProtocol()
            );
        } else {
            return "ServerMode, wantClientAuth: " + getWantClientAuth() +
                    ", needClientAuth: " + getNeedClientAuth() +
                    (s == null ? "" :
                            ", CipherSuite: " + s.getCipherSuite() +
                                    ", Protocol: " + s.getProtocol()
                    );
        }
    }

    @Override
    public SSLParameters getSSLParameters() {
        // The superclass builds the standard fields from this socket's getters, which read the
        // engine. The endpoint algorithm and the engine's SNI server names are then added.
        SSLParameters sslParameters = super.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm(endpointIdentificationAlgorithm);
        if (engine != null) {
            SniParameters engineParameters = new SniParameters(engine.getSSLParameters());
            // A null result from either reflective call leaves the server names as the superclass
            // set them.
            new SniParameters(sslParameters).setServerNames(
                    engineParameters.getServerNames()
            );
        }
        return sslParameters;
    }

    @Override
    public void setSSLParameters(SSLParameters parameters) {
        // The superclass pushes suites, protocols and client-auth flags through this socket's
        // setters into the engine, and the engine then receives the whole parameters object as
        // well.
        super.setSSLParameters(parameters);
        endpointIdentificationAlgorithm = parameters.getEndpointIdentificationAlgorithm();
        if (engine != null) {
            engine.setSSLParameters(parameters);
        }
    }
}
