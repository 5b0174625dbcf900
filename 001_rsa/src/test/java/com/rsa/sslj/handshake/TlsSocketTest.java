/*
 * Tests this provider's SSL server and client sockets over loopback, against each other and
 * against the JDK's. The server side runs on a CompletableFuture: accept takes one connection
 * there, runs a Served body and returns what that body saw, while the test thread acts as the
 * client. listen, connect and accept give every socket a 20-second read timeout, and every result
 * is awaited with a 20-second get, so a stuck handshake fails rather than hangs. Cases cover
 * client authentication needed or wanted, a second startHandshake under TLS 1.3, and a layered
 * socket that must leave its plain socket open.
 */
package com.rsa.sslj.handshake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.TestKeys;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * TlsServerSocket and TlsSocket, made by the socket factories of this provider's SSLContext, over
 * loopback: with each other and with the JDK's own TLS sockets in either role.
 */
class TlsSocketTest {

    /**
     * One provider instance backs every context of this provider in these tests.
     */
    private static final JsseProvider PROVIDER = new JsseProvider();
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** This provider's context (ours) or the JDK's; keyless contexts hold only the trust store. */
    private static SSLContext context(boolean ours, boolean withKey) throws Exception {
        if (withKey) {
            // With null, Engines.context gives a JDK context that holds the same keys and trust
            // store.
            return Engines.context(ours ? PROVIDER : null);
        }
        // Without key managers, a client made from this context has no certificate to present.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(TestKeys.load("truststore.p12"));
        SSLContext context = ours ? SSLContext.getInstance("TLS", PROVIDER) : SSLContext.getInstance("TLS");
        // Passing null key managers is what makes the context keyless; the null random source
        // leaves the default in place.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    private static SSLServerSocket listen(boolean ours, String protocol) throws Exception {
        // Port 0 lets the system pick a free port, and the socket binds to loopback only; the
        // backlog of 1 suits tests that each accept a single connection.
        SSLServerSocket server = (SSLServerSocket) context(ours, true).getServerSocketFactory().createServerSocket(0, 1, LOOPBACK);
        // With only this protocol enabled, the handshake cannot settle on another one.
        server.setEnabledProtocols(new String[] { protocol });
        server.setSoTimeout(20000);
        return server;
    }

    private static SSLSocket connect(boolean ours, boolean withKey, SSLServerSocket server) throws Exception {
        // Connects to the port that listen picked.
        SSLSocket client = (SSLSocket) context(ours, withKey).getSocketFactory().createSocket(LOOPBACK, server.getLocalPort());
        client.setSoTimeout(20000);
        return client;
    }

    /**
     * Lets the server body throw checked exceptions, which a Supplier cannot.
     */
    interface Served<T> {
        T serve(SSLSocket accepted) throws Exception;
    }

    private static <T> CompletableFuture<T> accept(SSLServerSocket server, Served<T> body) {
        // try-with-resources closes the accepted socket when the body returns, and that close
        // sends the server's close_notify that some clients wait for.
        return CompletableFuture.supplyAsync(() -> {
            try (SSLSocket accepted = (SSLSocket) server.accept()) {
                accepted.setSoTimeout(20000);
                return body.serve(accepted);
            } catch (Exception e) {
                // The wrapped exception completes the future exceptionally, so get throws an
                // ExecutionException with it as the cause.
                throw new IllegalStateException(e);
            }
        });
    }

    private static String read(Socket socket) throws Exception {
        // Every message in these tests is exactly five ASCII bytes ("ping!", "pong!", "again",
        // "done!"); readFully waits for all five and throws EOFException if the stream ends first.
        byte[] bytes = new byte[5];
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * The server needs a client certificate and allows one suite; the client's first write starts
     * the handshake, its listener fires, and its close_notify ends the server's input.
     */
    @ParameterizedTest
    @CsvSource({
        "TLSv1.3, TLS_AES_256_GCM_SHA384, true, true",
        "TLSv1.3, TLS_AES_128_GCM_SHA256, true, false",
        "TLSv1.3, TLS_AES_256_GCM_SHA384, false, true",
        "TLSv1.2, TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, true, true",
        "TLSv1.2, TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, true, false",
        "TLSv1.2, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, false, true" })
    void socketsTalkToEachOtherAndToTheJdks(String protocol, String suite, boolean ourClient, boolean ourServer)
            throws Exception {
        try (SSLServerSocket server = listen(ourServer, protocol)) {
            server.setEnabledCipherSuites(new String[] { suite });
            server.setNeedClientAuth(true);
            // The server reads the request, replies, and then waits for the end of its input.
            CompletableFuture<String> served = accept(server, accepted -> {
                String request = read(accepted);
                accepted.getOutputStream().write("pong!".getBytes(StandardCharsets.US_ASCII));
                // read returns -1 once the client's close_notify arrives, so "-1" in the result
                // shows that the client's close reached the server.
                int end = accepted.getInputStream().read();
                SSLSession session = accepted.getSession();
                // The peer principal is the subject of the client's certificate, which is present
                // because client authentication is needed.
                return request + " " + end + " " + session.getProtocol() + " " + session.getPeerPrincipal().getName();
            });
            // The listener completes this future; the get below fails after 20 seconds if the
            // listener never fires.
            CompletableFuture<SSLSession> completed = new CompletableFuture<>();
            try (SSLSocket client = connect(ourClient, true, server)) {
                // The listener is added before the first write, because that write starts the
                // handshake.
                client.addHandshakeCompletedListener(event -> completed.complete(event.getSession()));
                client.getOutputStream().write("ping!".getBytes(StandardCharsets.US_ASCII));
                assertEquals("pong!", read(client));
                assertEquals(suite, client.getSession().getCipherSuite());
                assertEquals(protocol, completed.get(20, TimeUnit.SECONDS).getProtocol());
            }
            // For the TLSv1.2 rows, for example, the expected text is "ping! -1 TLSv1.2
            // CN=localhost".
            assertEquals("ping! -1 " + protocol + " CN=localhost", served.get(20, TimeUnit.SECONDS));
        }
    }

    /** Our server refuses a client without a key when it needs client auth, and lets it in when it wants it. */
    @ParameterizedTest
    @CsvSource({ "TLSv1.3, true, true", "TLSv1.3, false, true", "TLSv1.2, true, true", "TLSv1.2, false, true",
        "TLSv1.3, false, false", "TLSv1.2, true, false" })
    void clientWithoutKey(String protocol, boolean ourClient, boolean need) throws Exception {
        // The server is always this provider; only the client switches between this provider and
        // the JDK.
        try (SSLServerSocket server = listen(true, protocol)) {
            if (need) {
                server.setNeedClientAuth(true);
            } else {
                server.setWantClientAuth(true);
            }
            // The body returns an SSLException instead of throwing it, so the test can tell which
            // exception occurred; any other exception fails the future.
            CompletableFuture<Exception> served = accept(server, accepted -> {
                try {
                    accepted.startHandshake();
                    // With client authentication only wanted and no certificate sent, the
                    // handshake succeeds and this call is the one that throws
                    // SSLPeerUnverifiedException.
                    accepted.getSession().getPeerPrincipal();
                    return null;
                } catch (SSLException e) {
                    return e;
                }
            });
            try (SSLSocket client = connect(ourClient, false, server)) {
                if (need) {
                    // The refusal may surface at startHandshake or only at the next read, so both
                    // calls sit inside the lambda.
                    assertThrows(IOException.class, () -> {
                        client.startHandshake();
                        client.getInputStream().read();
                    });
                } else {
                    client.startHandshake();
                    assertEquals(protocol, client.getSession().getProtocol());
                }
            }
            Exception refused = served.get(20, TimeUnit.SECONDS);
            // When the certificate is needed, the server fails in the handshake with some other
            // SSLException; when it is only wanted, the failure is exactly
            // SSLPeerUnverifiedException from getPeerPrincipal.
            assertEquals(!need, refused instanceof SSLPeerUnverifiedException, String.valueOf(refused));
            // Either way the server saw an exception; null would mean the client presented a
            // certificate.
            assertNotNull(refused);
        }
    }

    /**
     * TLS 1.3 has no renegotiation: startHandshake() again on either side sends a KeyUpdate that
     * asks the peer to update too, and data keeps flowing both ways under the new keys.
     */
    @ParameterizedTest
    @CsvSource({ "true, true", "true, false", "false, true" })
    void startHandshakeAgainOnTls13UpdatesKeys(boolean ourClient, boolean ourServer) throws Exception {
        try (SSLServerSocket server = listen(ourServer, "TLSv1.3")) {
            CompletableFuture<String> served = accept(server, accepted -> {
                // The server's own startHandshake comes after the first read, so each side updates
                // keys on a connection that already carries data.
                String first = read(accepted);
                accepted.startHandshake();
                accepted.getOutputStream().write("pong!".getBytes(StandardCharsets.US_ASCII));
                String second = read(accepted);
                accepted.getOutputStream().write("done!".getBytes(StandardCharsets.US_ASCII));
                return first + second + accepted.getSession().getProtocol();
            });
            try (SSLSocket client = connect(ourClient, true, server)) {
                client.getOutputStream().write("ping!".getBytes(StandardCharsets.US_ASCII));
                // The first write has already completed the handshake, so this second call goes
                // through the TLS 1.3 path instead of starting a new handshake.
                client.startHandshake();
                client.getOutputStream().write("again".getBytes(StandardCharsets.US_ASCII));
                assertEquals("pong!", read(client));
                assertEquals("done!", read(client));
            }
            // Both messages arrive in order and intact across the key updates of both sides.
            assertEquals("ping!againTLSv1.3", served.get(20, TimeUnit.SECONDS));
        }
    }

    /**
     * Over a layered socket without autoClose: startHandshake, the server's close_notify ends the
     * client's input, and closing leaves the plain socket open.
     */
    @Test
    void layeredSocketHandshakesAndClosesWithoutClosingThePlainSocket() throws Exception {
        // This context makes the layered client; listen makes the server from a context of its
        // own, and both belong to this provider.
        SSLContext context = context(true, true);
        try (SSLServerSocket server = listen(true, "TLSv1.2")) {
            CompletableFuture<String> served = accept(server, accepted -> {
                String request = read(accepted);
                accepted.getOutputStream().write("pong!".getBytes(StandardCharsets.US_ASCII));
                return request;
            });

            // A plain TCP connection is opened first, and TLS is layered on top of it.
            Socket plain = new Socket(LOOPBACK, server.getLocalPort());
            // With autoClose false, closing the SSL socket must leave plain open.
            SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket(plain, "localhost", server.getLocalPort(), false);
            client.setSoTimeout(20000);
            client.startHandshake();
            assertEquals("TLSv1.2", client.getSession().getProtocol());
            client.getOutputStream().write("ping!".getBytes(StandardCharsets.US_ASCII));
            assertEquals("pong!", read(client));
            // The server body returns right after writing, so its socket closes and sends the
            // close_notify that ends the client's input below.
            assertEquals("ping!", served.get(20, TimeUnit.SECONDS));
            assertEquals(-1, client.getInputStream().read());

            client.close();
            // Only the TLS layer was closed; the caller still owns plain and closes it itself.
            assertFalse(plain.isClosed());
            plain.close();
        }
    }
}
