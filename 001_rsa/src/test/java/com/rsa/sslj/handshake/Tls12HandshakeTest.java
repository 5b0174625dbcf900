package com.rsa.sslj.handshake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.TestKeys;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * TLS 1.2 handshakes through SSLEngineImpl, against itself and against the JDK's TLS in both
 * roles, each followed by application data both ways and close_notify.
 */
class Tls12HandshakeTest {
    /** One suite per key exchange: ECDHE_ECDSA, ECDHE_RSA (SHA-384 PRF), DHE_RSA, RSA (CBC, HMAC). */
    static Stream<String> suites() {
        return Stream.of("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA");
    }

    /** This provider's context, or the JDK's when provider is null. */
    private static SSLContext context(Provider provider) throws Exception {
        KeyManagerFactory kmf = provider == null ? KeyManagerFactory.getInstance("SunX509")
                : KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), provider);
        kmf.init(TestKeys.load("server.p12"), TestKeys.PASSWORD);
        TrustManagerFactory tmf = provider == null ? TrustManagerFactory.getInstance("PKIX")
                : TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), provider);
        tmf.init(TestKeys.load("truststore.p12"));
        SSLContext context = provider == null ? SSLContext.getInstance("TLSv1.2")
                : SSLContext.getInstance("TLS", provider);
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private static SSLEngine engine(SSLContext context, boolean client, String suite) {
        SSLEngine engine = context.createSSLEngine("localhost", 443);
        engine.setUseClientMode(client);
        engine.setEnabledProtocols(new String[] {"TLSv1.2"});
        engine.setEnabledCipherSuites(new String[] {suite});
        return engine;
    }

    /** One step of an engine: run its tasks, wrap into out or unwrap from in. */
    private static void step(SSLEngine engine, ByteBuffer in, ByteBuffer out, ByteBuffer app) throws Exception {
        HandshakeStatus status = engine.getHandshakeStatus();
        if (status == HandshakeStatus.NEED_TASK) {
            for (Runnable task; (task = engine.getDelegatedTask()) != null; ) {
                task.run();
            }
        } else if (status == HandshakeStatus.NEED_WRAP) {
            engine.wrap(ByteBuffer.allocate(0), out);
        } else if (status == HandshakeStatus.NEED_UNWRAP) {
            in.flip();
            engine.unwrap(in, app);
            in.compact();
        }
    }

    private static void send(SSLEngine from, SSLEngine to, ByteBuffer wire, String text) throws Exception {
        from.wrap(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), wire);
        ByteBuffer app = ByteBuffer.allocate(to.getSession().getApplicationBufferSize());
        wire.flip();
        to.unwrap(wire, app);
        wire.compact();
        assertEquals(text, new String(app.array(), 0, app.position(), StandardCharsets.UTF_8));
    }

    private static void close(SSLEngine from, SSLEngine to, ByteBuffer wire) throws Exception {
        from.closeOutbound();
        from.wrap(ByteBuffer.allocate(0), wire);
        wire.flip();
        to.unwrap(wire, ByteBuffer.allocate(to.getSession().getApplicationBufferSize()));
        wire.compact();
        assertTrue(from.isOutboundDone() && to.isInboundDone());
    }

    /** Handshake, data both ways, close_notify both ways; checks the suite both sides agreed. */
    private static void converse(SSLEngine client, SSLEngine server, String suite) throws Exception {
        ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
        ByteBuffer toClient = ByteBuffer.allocate(1 << 17);
        ByteBuffer app = ByteBuffer.allocate(1 << 17);
        client.beginHandshake();
        server.beginHandshake();
        for (int i = 0; i < 200 && (client.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING
                || server.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING); i++) {
            step(client, toClient, toServer, app);
            step(server, toServer, toClient, app);
        }
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, client.getHandshakeStatus());
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, server.getHandshakeStatus());
        for (SSLEngine engine : new SSLEngine[] {client, server}) {
            assertEquals("TLSv1.2", engine.getSession().getProtocol());
            assertEquals(suite, engine.getSession().getCipherSuite());
        }
        send(client, server, toServer, "ping from the client");
        send(server, client, toClient, "pong from the server");
        close(client, server, toServer);
        close(server, client, toClient);
    }

    @ParameterizedTest
    @MethodSource("suites")
    void handshakeBetweenTwoEngines(String suite) throws Exception {
        SSLContext ours = context(new JsseProvider());
        converse(engine(ours, true, suite), engine(ours, false, suite), suite);
    }

    @ParameterizedTest
    @MethodSource("suites")
    void clientRoleAgainstJdkServer(String suite) throws Exception {
        converse(engine(context(new JsseProvider()), true, suite), engine(context(null), false, suite), suite);
    }

    @ParameterizedTest
    @MethodSource("suites")
    void serverRoleAgainstJdkClient(String suite) throws Exception {
        converse(engine(context(null), true, suite), engine(context(new JsseProvider()), false, suite), suite);
    }

    /** A second connection to the same peer resumes the session (abbreviated handshake). */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void resumesSessionAgainstJdk(boolean ourClient) throws Exception {
        String suite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
        SSLContext client = context(ourClient ? new JsseProvider() : null);
        SSLContext server = context(ourClient ? null : new JsseProvider());
        byte[][] ids = new byte[2][];
        for (int i = 0; i < 2; i++) {
            SSLEngine clientEngine = engine(client, true, suite);
            SSLEngine serverEngine = engine(server, false, suite);
            converse(clientEngine, serverEngine, suite);
            assertArrayEquals(clientEngine.getSession().getId(), serverEngine.getSession().getId());
            ids[i] = clientEngine.getSession().getId();
        }
        assertArrayEquals(ids[0], ids[1]);
    }
}
