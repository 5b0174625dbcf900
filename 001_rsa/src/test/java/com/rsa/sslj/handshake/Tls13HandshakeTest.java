package com.rsa.sslj.handshake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.PSKExchangeModes;
import com.rsa.jsse.TestKeys;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * TLS 1.3 handshakes over SSLEngine between engines of this provider and against the JDK's TLS,
 * followed by application data both ways and close_notify.
 */
class Tls13HandshakeTest {
    private final ByteBuffer clientToServer = ByteBuffer.allocate(1 << 17);
    private final ByteBuffer serverToClient = ByteBuffer.allocate(1 << 17);
    private final ByteBuffer clientIn = ByteBuffer.allocate(1 << 17);
    private final ByteBuffer serverIn = ByteBuffer.allocate(1 << 17);

    /** An SSLContext of this provider, or of the JDK's TLS when provider is null. */
    private static SSLContext context(Provider provider, boolean withKey) throws Exception {
        KeyManagerFactory kmf = provider == null ? KeyManagerFactory.getInstance("SunX509")
                : KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), provider);
        kmf.init(TestKeys.load("server.p12"), TestKeys.PASSWORD);
        TrustManagerFactory tmf = provider == null ? TrustManagerFactory.getInstance("PKIX")
                : TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), provider);
        tmf.init(TestKeys.load("truststore.p12"));
        SSLContext context = provider == null ? SSLContext.getInstance("TLSv1.3")
                : SSLContext.getInstance("TLSv1.3", provider);
        context.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        return context;
    }

    private static SSLEngine engine(Provider provider, boolean client, String suite) throws Exception {
        return engineFrom(context(provider, true), client, suite);
    }

    private static SSLEngine engineFrom(SSLContext context, boolean client, String suite) {
        SSLEngine engine = context.createSSLEngine("localhost", 8443);
        engine.setUseClientMode(client);
        engine.setEnabledProtocols(new String[] { "TLSv1.3" });
        engine.setEnabledCipherSuites(new String[] { suite });
        return engine;
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384" })
    void betweenEnginesOfThisProvider(String suite) throws Exception {
        SSLEngine client = engine(new JsseProvider(), true, suite);
        SSLEngine server = engine(new JsseProvider(), false, suite);
        handshake(client, server);
        assertEquals(suite, client.getSession().getCipherSuite());
        dataAndClose(client, server);
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384" })
    void clientAgainstJdkServer(String suite) throws Exception {
        SSLEngine client = engine(new JsseProvider(), true, suite);
        SSLEngine server = engine(null, false, suite);
        handshake(client, server);
        assertEquals("TLSv1.3", server.getSession().getProtocol());
        assertEquals(suite, server.getSession().getCipherSuite());
        dataAndClose(client, server);
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384" })
    void serverAgainstJdkClient(String suite) throws Exception {
        SSLEngine client = engine(null, true, suite);
        SSLEngine server = engine(new JsseProvider(), false, suite);
        handshake(client, server);
        assertEquals("TLSv1.3", client.getSession().getProtocol());
        assertEquals(suite, client.getSession().getCipherSuite());
        dataAndClose(client, server);
    }

    /**
     * The client shares only secp256r1, which the JDK server is told not to take, so the server
     * asks for secp384r1 with a HelloRetryRequest. The server signs with its RSA key, since the
     * JDK drops ecdsa_secp256r1_sha256 along with the group.
     */
    @Test
    void helloRetryRequest() throws Exception {
        KeyStore keys = TestKeys.load("server.p12");
        keys.deleteEntry("ec");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, TestKeys.PASSWORD);
        SSLContext jdk = SSLContext.getInstance("TLSv1.3");
        jdk.init(kmf.getKeyManagers(), null, null);
        SSLEngine client = engine(new JsseProvider(), true, "TLS_AES_256_GCM_SHA384");
        SSLEngine server = engineFrom(jdk, false, "TLS_AES_256_GCM_SHA384");
        SSLParameters parameters = server.getSSLParameters();
        parameters.setAlgorithmConstraints(new AlgorithmConstraints() {
            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters p) {
                return !primitives.contains(CryptoPrimitive.KEY_AGREEMENT) || !algorithm.equals("secp256r1");
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                return true;
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters p) {
                return permits(primitives, algorithm, p);
            }
        });
        server.setSSLParameters(parameters);
        handshake(client, server);
        dataAndClose(client, server);
    }

    /** The server asks for a client certificate; each side gets and checks the other's chain. */
    @Test
    void clientCertificateRequested() throws Exception {
        SSLEngine client = engine(null, true, "TLS_AES_128_GCM_SHA256");
        SSLEngine server = engine(new JsseProvider(), false, "TLS_AES_128_GCM_SHA256");
        server.setNeedClientAuth(true);
        handshake(client, server);
        assertEquals("CN=localhost", ((X509Certificate) server.getSession().getPeerCertificates()[0])
                .getSubjectX500Principal().getName());

        client = engine(new JsseProvider(), true, "TLS_AES_128_GCM_SHA256");
        server = engine(null, false, "TLS_AES_128_GCM_SHA256");
        server.setNeedClientAuth(true);
        handshake(client, server);
        assertEquals("CN=localhost", ((X509Certificate) server.getSession().getPeerCertificates()[0])
                .getSubjectX500Principal().getName());
        dataAndClose(client, server);
    }

    /** A client without a certificate is refused when the server needs one. */
    @Test
    void missingClientCertificateRefused() throws Exception {
        SSLEngine client = engineFrom(context(null, false), true, "TLS_AES_128_GCM_SHA256");
        SSLEngine server = engine(new JsseProvider(), false, "TLS_AES_128_GCM_SHA256");
        server.setNeedClientAuth(true);
        SSLException e = assertThrows(SSLException.class, () -> handshake(client, server));
        assertTrue(e.getMessage().contains("No client certificates received"), e.getMessage());
    }

    /** An external PSK, with and without (EC)DHE: no certificates are sent. */
    @ParameterizedTest
    @ValueSource(strings = { "PSK_DHE_KE", "PSK_KE" })
    void externalPsk(String mode) throws Exception {
        List<PSKExchangeModes> modes = List.of(PSKExchangeModes.valueOf(mode));
        PskCredential psk = new PskCredential("id".getBytes(StandardCharsets.UTF_8), new byte[32], HashAlgorithm.SHA256);
        SSLContext clientContext = SSLContext.getInstance("TLSv1.3", new JsseProvider());
        clientContext.init(new KeyManager[] { new PskKeyManager(List.of(psk), modes) }, null, null);
        // The server keeps its certificate too: the suite is chosen with it, then the PSK is taken.
        SSLContext serverContext = SSLContext.getInstance("TLSv1.3", new JsseProvider());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(TestKeys.load("server.p12"), TestKeys.PASSWORD);
        serverContext.init(new KeyManager[] { kmf.getKeyManagers()[0], new PskKeyManager(List.of(psk), modes) },
                null, null);
        SSLEngine client = engineFrom(clientContext, true, "TLS_AES_128_GCM_SHA256");
        SSLEngine server = engineFrom(serverContext, false, "TLS_AES_128_GCM_SHA256");
        handshake(client, server);
        assertEquals(null, server.getSession().getLocalCertificates());
        dataAndClose(client, server);
    }

    /** A KeyUpdate that requests the peer's update: both directions move to new keys. */
    @Test
    void keyUpdateKeepsDataFlowing() throws Exception {
        SSLEngine client = engine(new JsseProvider(), true, "TLS_AES_256_GCM_SHA384");
        SSLEngine server = engine(null, false, "TLS_AES_256_GCM_SHA384");
        handshake(client, server);
        ((RecordLayer) client).updateKeys(true);
        exchange(client, server, "after update");
        exchange(client, server, "and once more");

        client = engine(new JsseProvider(), true, "TLS_AES_128_GCM_SHA256");
        server = engine(new JsseProvider(), false, "TLS_AES_128_GCM_SHA256");
        handshake(client, server);
        ((RecordLayer) server).updateKeys(true);
        exchange(client, server, "after update");
        dataAndClose(client, server);
    }

    private void handshake(SSLEngine client, SSLEngine server) throws SSLException {
        clientToServer.clear();
        serverToClient.clear();
        client.beginHandshake();
        server.beginHandshake();
        pump(client, server, ByteBuffer.allocate(0), ByteBuffer.allocate(0));
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, client.getHandshakeStatus());
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, server.getHandshakeStatus());
    }

    private void dataAndClose(SSLEngine client, SSLEngine server) throws SSLException {
        exchange(client, server, "application data");
        client.closeOutbound();
        pump(client, server, ByteBuffer.allocate(0), ByteBuffer.allocate(0));
        assertTrue(server.isInboundDone());
        server.closeOutbound();
        pump(client, server, ByteBuffer.allocate(0), ByteBuffer.allocate(0));
        assertTrue(client.isInboundDone());
        assertTrue(client.isOutboundDone() && server.isOutboundDone());
    }

    private void exchange(SSLEngine client, SSLEngine server, String text) throws SSLException {
        byte[] fromClient = ("client " + text).getBytes(StandardCharsets.UTF_8);
        byte[] fromServer = ("server " + text).getBytes(StandardCharsets.UTF_8);
        clientIn.clear();
        serverIn.clear();
        pump(client, server, ByteBuffer.wrap(fromClient), ByteBuffer.wrap(fromServer));
        assertArrayEquals(fromClient, Arrays.copyOf(serverIn.array(), serverIn.position()));
        assertArrayEquals(fromServer, Arrays.copyOf(clientIn.array(), clientIn.position()));
    }

    /** Moves records both ways until a whole round moves nothing. */
    private void pump(SSLEngine client, SSLEngine server, ByteBuffer clientOut, ByteBuffer serverOut)
            throws SSLException {
        for (int round = 0; round < 50; round++) {
            boolean moved = step(client, clientOut, clientToServer, serverToClient, clientIn);
            moved |= step(server, serverOut, serverToClient, clientToServer, serverIn);
            if (!moved) {
                return;
            }
        }
        fail("records still moving after 50 rounds");
    }

    private static boolean step(SSLEngine engine, ByteBuffer appOut, ByteBuffer netOut, ByteBuffer netIn,
            ByteBuffer appIn) throws SSLException {
        boolean moved = false;
        SSLEngineResult result;
        do {
            result = engine.wrap(appOut, netOut);
            moved |= result.bytesProduced() > 0;
            runTasks(engine);
        } while (result.bytesProduced() > 0);
        netIn.flip();
        do {
            result = engine.unwrap(netIn, appIn);
            moved |= result.bytesConsumed() > 0;
            runTasks(engine);
        } while (result.bytesConsumed() > 0 && netIn.hasRemaining());
        netIn.compact();
        return moved;
    }

    private static void runTasks(SSLEngine engine) {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }
}
