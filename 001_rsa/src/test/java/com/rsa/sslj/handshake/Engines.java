/*
 * Test support that builds SSLContexts from the TestKeys stores, for this provider or the JDK, and
 * drives a client and a server SSLEngine against each other in memory. Each direction has its own
 * buffer, kept in write mode between calls and flipped only around an unwrap. handshake pumps both
 * engines until done, send and close move data and close_notify, and converse runs them all in
 * that order. jvm runs a class in a child JVM that reuses this JVM's key stores.
 */
package com.rsa.sslj.handshake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsse.TestKeys;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManagerFactory;

/** Test helper: contexts from the test key stores, an SSLEngine pump between two engines, a child JVM. */
final class Engines {

    private Engines() {
    }

    /** This provider's context, or the JDK's when provider is null. */
    static SSLContext context(Provider provider) throws Exception {
        return context(provider, "server.p12", "truststore.p12");
    }

    /** The same with other key stores of TestKeys. */
    static SSLContext context(Provider provider, String keyStore, String trustStore) throws Exception {
        // With no provider, the JDK's SunX509 and PKIX are named; otherwise the default algorithm
        // names are requested from the given provider.
        KeyManagerFactory kmf = provider == null ? KeyManagerFactory.getInstance("SunX509")
                : KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), provider);
        kmf.init(TestKeys.load(keyStore), TestKeys.PASSWORD);
        TrustManagerFactory tmf = provider == null ? TrustManagerFactory.getInstance("PKIX")
                : TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), provider);
        tmf.init(TestKeys.load(trustStore));
        SSLContext context = provider == null ? SSLContext.getInstance("TLS")
                : SSLContext.getInstance("TLS", provider);
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    static SSLEngine engine(SSLContext context, boolean client, String protocol, String suite) {
        // localhost is the DNS name on the test certificates; the port is only passed along as the
        // peer port, since engines open no connection.
        SSLEngine engine = context.createSSLEngine("localhost", 443);
        engine.setUseClientMode(client);
        // A single protocol and suite pin the negotiation, which converse then checks on both
        // sessions.
        engine.setEnabledProtocols(new String[] {protocol});
        engine.setEnabledCipherSuites(new String[] {suite});
        return engine;
    }

    /** One step of an engine: run its tasks, wrap into out or unwrap from in. */
    static void step(SSLEngine engine, ByteBuffer in, ByteBuffer out, ByteBuffer app) throws Exception {
        HandshakeStatus status = engine.getHandshakeStatus();
        if (status == HandshakeStatus.NEED_TASK) {
            // Delegated tasks run on the calling thread until none are left.
            for (Runnable task; (task = engine.getDelegatedTask()) != null; ) {
                task.run();
            }
        } else if (status == HandshakeStatus.NEED_WRAP) {
            // An empty source means only handshake records are produced.
            engine.wrap(ByteBuffer.allocate(0), out);
        } else if (status == HandshakeStatus.NEED_UNWRAP) {
            // in is flipped to read and compacted back afterwards, so a partial record stays for
            // the next unwrap.
            in.flip();
            engine.unwrap(in, app);
            in.compact();
        }
    }

    /** Steps both engines until neither is handshaking (or a step throws). */
    static void handshake(SSLEngine client, SSLEngine server, ByteBuffer toServer, ByteBuffer toClient)
            throws Exception {
        // Application data unwrapped during the handshake lands here; 1 << 17 is 131072 bytes.
        ByteBuffer app = ByteBuffer.allocate(1 << 17);
        // At most 200 rounds, so a stalled handshake ends and fails the status checks instead of
        // looping forever.
        for (int i = 0; i < 200 && (client.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING
                || server.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING); i++) {
            // Each round moves the client one step, then the server.
            step(client, toClient, toServer, app);
            step(server, toServer, toClient, app);
        }
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, client.getHandshakeStatus());
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, server.getHandshakeStatus());
    }

    /** Sends text; records that wait to go first (a KeyUpdate, say) are wrapped and read on the way. */
    static void send(SSLEngine from, SSLEngine to, ByteBuffer wire, String text) throws Exception {
        ByteBuffer data = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        // Wraps until the text is consumed or a wrap produces nothing. A wrap that emits only a
        // waiting record consumes no text, and the loop goes on.
        while (data.hasRemaining() && from.wrap(data, wire).bytesProduced() > 0) {
        }
        ByteBuffer app = ByteBuffer.allocate(to.getSession().getApplicationBufferSize());
        wire.flip();
        // Unwraps until a call consumes nothing, as happens with an empty buffer or a partial
        // record.
        while (wire.hasRemaining() && to.unwrap(wire, app).bytesConsumed() > 0) {
        }
        wire.compact();
        // The position is the count of bytes received, since app started empty.
        assertEquals(text, new String(app.array(), 0, app.position(), StandardCharsets.UTF_8));
    }

    static void close(SSLEngine from, SSLEngine to, ByteBuffer wire) throws Exception {
        from.closeOutbound();
        // After closeOutbound, this wrap produces the close_notify record.
        from.wrap(ByteBuffer.allocate(0), wire);
        wire.flip();
        to.unwrap(wire, ByteBuffer.allocate(to.getSession().getApplicationBufferSize()));
        wire.compact();
        assertTrue(from.isOutboundDone() && to.isInboundDone());
    }

    /** Handshake, data both ways, close_notify both ways; checks the protocol and suite both sides agreed. */
    static void converse(SSLEngine client, SSLEngine server, String protocol, String suite) throws Exception {
        ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
        ByteBuffer toClient = ByteBuffer.allocate(1 << 17);
        // Both engines start before pumping; the client steps first in each round and so produces
        // the first flight.
        client.beginHandshake();
        server.beginHandshake();
        handshake(client, server, toServer, toClient);
        for (SSLEngine engine : new SSLEngine[] {client, server}) {
            assertEquals(protocol, engine.getSession().getProtocol());
            assertEquals(suite, engine.getSession().getCipherSuite());
        }
        send(client, server, toServer, "ping from the client");
        send(server, client, toClient, "pong from the server");
        // The client closes first, then the server sends its own close_notify the other way.
        close(client, server, toServer);
        close(server, client, toClient);
    }

    /**
     * Runs main of the class in a JVM of its own (for settings read once per JVM) with this JVM's
     * test key stores; returns what it printed, once it has ended with exit code 0.
     */
    static String jvm(Class<?> main, String... args) throws Exception {
        // testkeys.dir names the directory of this JVM's stores, so the child's TestKeys reuses
        // them instead of running keytool again.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Dtestkeys.dir=" + new File(TestKeys.path("server.p12")).getParent(), main.getName()));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read fully before waitFor, so the child cannot block on a full pipe; it serves
        // as the failure message when the exit code is not 0.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
