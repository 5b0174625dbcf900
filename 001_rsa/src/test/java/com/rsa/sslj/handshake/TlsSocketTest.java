package com.rsa.sslj.handshake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.TestKeys;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * TlsServerSocket and TlsSocket, made by this provider's socket factories, over loopback.
 */
class TlsSocketTest {

    private static SSLContext context() throws Exception {
        JsseProvider provider = new JsseProvider();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), provider);
        kmf.init(TestKeys.load("server.p12"), TestKeys.PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), provider);
        tmf.init(TestKeys.load("truststore.p12"));
        SSLContext context = SSLContext.getInstance("TLS", provider);
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private static String read(Socket socket) throws Exception {
        byte[] bytes = new byte[5];
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    @ParameterizedTest
    @CsvSource({ "TLSv1.3, false", "TLSv1.2, true" })
    void socketsExchangeDataAndClose(String protocol, boolean layered) throws Exception {
        SSLContext context = context();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            server.setEnabledProtocols(new String[] { protocol });
            CompletableFuture<String> served = CompletableFuture.supplyAsync(() -> {
                try (Socket accepted = server.accept()) {
                    String request = read(accepted);
                    accepted.getOutputStream().write("pong!".getBytes(StandardCharsets.US_ASCII));
                    return request;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });

            Socket plain = layered ? new Socket(loopback, server.getLocalPort()) : null;
            SSLSocket client = layered
                    ? (SSLSocket) context.getSocketFactory().createSocket(plain, "localhost", server.getLocalPort(), false)
                    : (SSLSocket) context.getSocketFactory().createSocket(loopback, server.getLocalPort());
            client.setSoTimeout(30000);
            client.getOutputStream().write("ping!".getBytes(StandardCharsets.US_ASCII));
            assertEquals("pong!", read(client));
            assertEquals(protocol, client.getSession().getProtocol());
            assertEquals("ping!", served.get(30, TimeUnit.SECONDS));

            // A layered socket without autoClose waits for the peer's close_notify and leaves the
            // plain socket open.
            client.close();
            if (layered) {
                assertFalse(plain.isClosed());
                plain.close();
            }
        }
    }
}
