/*
 * Runs a small TLS echo program on the provider. main checks the arguments, registers a default
 * JsseProvider and initializes an SSLContext from two PKCS12 files, then either serves or
 * connects. The server accepts loopback connections and echoes each one in its own thread. The
 * client sends standard input line by line and prints one reply per line.
 */
package com.rsa.jsse.example;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.rsa.jsse.JsseProvider;

/**
 * Uses the provider the way a caller does: a TLS echo server on a local port, or a client that sends
 * the lines of its standard input and prints the replies.
 *
 * <pre>
 *   EchoExample server PORT [KEYDIR]
 *   EchoExample client HOST PORT [KEYDIR]
 * </pre>
 * KEYDIR holds keys.p12 (an RSA and an EC key with their certificates) and trust.p12; both take the
 * password "changeit".
 */
public final class EchoExample {

    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        // && binds tighter than ||, so server needs two arguments and client three; "client host"
        // alone fails the check.
        if (args.length < 2 || !(args[0].equals("server") || args[0].equals("client") && args.length >= 3)) {
            System.err.println("usage: EchoExample server PORT [KEYDIR] | client HOST PORT [KEYDIR]");
            System.exit(2);
        }
        boolean server = args[0].equals("server");
        int keyDirArg = server ? 2 : 3;
        // KEYDIR is the third argument for server and the fourth for client; without it the
        // relative default is resolved against the working directory.
        String keyDir = args.length > keyDirArg ? args[keyDirArg] : "001_rsa/example";

        Provider provider = new JsseProvider();
        Security.addProvider(provider);
        // Passing the provider object makes getInstance use it directly, whatever its position in
        // the installed list; it throws NoSuchAlgorithmException if the provider lacks the
        // algorithm.
        SSLContext context = SSLContext.getInstance("TLS", provider);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), provider);
        // The same password opens the store and its private keys.
        kmf.init(load(keyDir + "/keys.p12"), PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), provider);
        tmf.init(load(keyDir + "/trust.p12"));
        // A null SecureRandom lets the context use its default source.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        if (server) {
            serve(context, Integer.parseInt(args[1]));
        } else {
            connect(context, args[1], Integer.parseInt(args[2]));
        }
    }

    private static KeyStore load(String file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private static void serve(SSLContext context, int port) throws Exception {
        // Bound to the loopback address with a backlog of 50, so only local clients can connect.
        try (SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Listening on " + listener.getLocalSocketAddress());
            while (true) {
                SSLSocket socket = (SSLSocket) listener.accept();
                // One thread per connection keeps accept free for the next client; echo takes over
                // the socket and closes it.
                new Thread(() -> echo(socket)).start();
            }
        }
    }

    private static void echo(SSLSocket socket) {
        try (SSLSocket s = socket) {
            // Handshaking first makes a failure land in the catch below and fixes the protocol and
            // suite printed next.
            s.startHandshake();
            SSLSession session = s.getSession();
            System.out.println("Connection from " + s.getRemoteSocketAddress() + ": "
                    + session.getProtocol() + " " + session.getCipherSuite());
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Autoflush sends each echoed line at once; without it replies would sit in the buffer
            // and the client would wait.
            PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                out.println(line);
            }
        } catch (Exception e) {
            // Any failure, the handshake included, ends only this connection; the accept loop
            // keeps running.
            System.out.println("Connection ended: " + e);
        }
    }

    private static void connect(SSLContext context, String host, int port) throws Exception {
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
            socket.startHandshake();
            SSLSession session = socket.getSession();
            System.out.println("Connected: " + session.getProtocol() + " " + session.getCipherSuite());
            BufferedReader replies = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = stdin.readLine()) != null; ) {
                out.println(line);
                // Reads exactly one reply per line sent, in step with the server's echo.
                System.out.println(replies.readLine());
            }
        }
    }
}
