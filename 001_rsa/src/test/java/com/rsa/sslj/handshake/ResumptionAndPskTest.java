/*
 * Exercises session caching and pre-shared keys of JsseProvider with in-memory engine pairs.
 * connect is the common step: it runs one full conversation and returns the session id both sides
 * agreed on. Equal ids across calls therefore mean resumption, and different ids mean a full
 * handshake. pskContext builds contexts whose only key manager holds one PSK identity. The
 * extended master secret case sets a JVM-wide property, so it runs main in a JVM of its own and
 * the test reads back what main prints.
 */
package com.rsa.sslj.handshake;

import static com.rsa.sslj.handshake.Engines.context;
import static com.rsa.sslj.handshake.Engines.converse;
import static com.rsa.sslj.handshake.Engines.engine;
import static com.rsa.sslj.handshake.Engines.handshake;
import static com.rsa.sslj.handshake.Engines.jvm;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.PSKExchangeModes;
import com.rsa.jsse.SSLSessionCache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Session resumption limits, the external session cache and pre-shared keys, each through engines
 * of this provider, with the JDK's TLS as the peer where it has the feature.
 */
class ResumptionAndPskTest {
    /**
     * TLS 1.2 with an ECDHE-RSA suite is the protocol and suite of connect and main.
     */
    private static final String TLS12 = "TLSv1.2";
    private static final String SUITE = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";

    private static byte[] connect(SSLContext client, SSLContext server) throws Exception {
        SSLEngine clientEngine = engine(client, true, TLS12, SUITE);
        SSLEngine serverEngine = engine(server, false, TLS12, SUITE);
        converse(clientEngine, serverEngine, TLS12, SUITE);
        // Both sides must report the same id, or the returned id could not stand for one session.
        assertArrayEquals(clientEngine.getSession().getId(), serverEngine.getSession().getId());
        return clientEngine.getSession().getId();
    }

    /** After a purge, and after the session timeout, of this provider's cache a full handshake follows. */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void noResumptionAfterPurgeOrTimeout(boolean ourClient) throws Exception {
        SSLContext client = context(ourClient ? new JsseProvider() : null);
        SSLContext server = context(ourClient ? null : new JsseProvider());
        // Only one side is this provider. ours is that side's cache, the client cache for our
        // client and the server cache otherwise, since only it is a SessionCacheContext.
        SessionCacheContext ours = (SessionCacheContext) (ourClient ? client.getClientSessionContext()
                : server.getServerSessionContext());
        byte[] first = connect(client, server);
        // After the purge the next connection cannot find the first session, so its id must
        // differ.
        ours.purgeSessions(0);
        byte[] second = connect(client, server);
        assertFalse(Arrays.equals(first, second));
        // SSLSessionContext timeouts are in seconds. One second, then a 1100 ms sleep, puts the
        // second session past its limit with 100 ms to spare.
        ours.setSessionTimeout(1);
        Thread.sleep(1100);
        assertFalse(Arrays.equals(second, connect(client, server)));
    }

    /** Sessions of one server context reach its external cache; a second context resumes them. */
    @Test
    void secondServerContextResumesFromExternalCache() throws Exception {
        // byte[] keys would compare by identity, so ids are keyed by Arrays.toString: an id {1, 2}
        // is stored under "[1, 2]".
        Map<String, byte[]> store = new ConcurrentHashMap<String, byte[]>();
        SSLSessionCache external = new SSLSessionCache() {
            public byte[] getSession(byte[] id) {
                return store.get(Arrays.toString(id));
            }

            public void putSession(byte[] id, byte[] der) {
                store.put(Arrays.toString(id), der);
            }

            public void removeSession(byte[] id) {
                store.remove(Arrays.toString(id));
            }

            // Any error the cache reports fails the test at the point it is reported.
            public void onError(byte[] id, ErrorType type, String msg) {
                throw new AssertionError(type + ": " + msg);
            }
        };
        SSLContext jdkClient = context(null);
        SSLContext[] servers = new SSLContext[2];
        for (int i = 0; i < 2; i++) {
            // Both contexts share context id {7} and the store, so a session one writes the other
            // accepts; SessionCacheContextTest shows that another id is refused.
            servers[i] = context(new JsseProvider());
            ((SessionCacheContext) servers[i].getServerSessionContext()).setExternalCache(new byte[] {7}, external);
        }
        byte[] first = connect(jdkClient, servers[0]);
        // Exactly one entry, the first session, reached the store.
        assertEquals(Set.of(Arrays.toString(first)), store.keySet());
        // The second context, with no session of its own, returns the first id, which it could
        // only have from the store.
        assertArrayEquals(first, connect(jdkClient, servers[1]));
    }

    private static SSLContext pskContext(String protocol, byte[] key, PSKExchangeModes mode) throws Exception {
        // Both sides use the identity "id" and SHA-256, so only the key can differ between them.
        PskCredential psk = new PskCredential("id".getBytes(StandardCharsets.UTF_8), key, HashAlgorithm.SHA256);
        SSLContext context = SSLContext.getInstance(protocol, new JsseProvider());
        // A null mode passes null as the mode list; the TLS 1.2 suite test does this.
        context.init(new KeyManager[] {new PskKeyManager(List.of(psk), mode == null ? null : List.of(mode))},
                null, null);
        return context;
    }

    /**
     * TLS 1.3 external PSK with a server that holds no certificate: the handshake completes in the
     * mode. With another key on each side the server's binder check raises handshake_failure (40);
     * the wire carries access_denied (49), as com.rsa.ssl.realalerts is off.
     */
    @ParameterizedTest
    @ValueSource(strings = {"PSK_DHE_KE", "PSK_KE"})
    void tls13ExternalPsk(String name) throws Exception {
        String suite = "TLS_AES_128_GCM_SHA256";
        PSKExchangeModes mode = PSKExchangeModes.valueOf(name);
        // The same server context serves the matching and the mismatched client.
        SSLContext server = pskContext("TLSv1.3", new byte[32], mode);
        converse(engine(pskContext("TLSv1.3", new byte[32], mode), true, "TLSv1.3", suite),
                engine(server, false, "TLSv1.3", suite), "TLSv1.3", suite);

        // The client key differs from the server's in length and content, so the server's binder
        // check fails.
        SSLEngine client = engine(pskContext("TLSv1.3", new byte[] {1}, mode), true, "TLSv1.3", suite);
        SSLEngine serverEngine = engine(server, false, "TLSv1.3", suite);
        ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
        ByteBuffer toClient = ByteBuffer.allocate(1 << 17);
        client.beginHandshake();
        serverEngine.beginHandshake();
        // The helper surfaces the server's failure; its cause carries the alert code raised
        // inside.
        SSLException e = assertThrows(SSLException.class, () -> handshake(client, serverEngine, toServer, toClient));
        assertEquals("PSK-binder is invalid", e.getMessage());
        assertEquals(40, ((AlertException) e.getCause()).getAlertCode());
        // The server still holds its alert; wrapping flushes it into toClient so the client reads
        // what the wire carries.
        serverEngine.wrap(ByteBuffer.allocate(0), toClient);
        toClient.flip();
        SSLException c = assertThrows(SSLException.class, () -> client.unwrap(toClient, ByteBuffer.allocate(1 << 17)));
        assertEquals("Fatal Alert received: Access Denied", c.getMessage());
    }

    /**
     * With extended master secret turned off by its property (read once per JVM, so in a JVM of its
     * own: main), our server resumes the session of the JDK's client, which offers it all the same.
     */
    @Test
    void resumesWithExtendedMasterSecretOff() throws Exception {
        assertEquals("true", jvm(ResumptionAndPskTest.class));
    }

    /**
     * Turns extended master secret off; prints whether the JDK's client resumed with our server. The
     * JDK's client offers a session without it only when it checks the server's host name.
     */
    public static void main(String[] args) throws Exception {
        // Set before any context exists, so both sides see it.
        Security.setProperty("jdk.tls.useExtendedMasterSecret", "false");
        SSLContext client = context(null);
        SSLContext server = context(new JsseProvider());
        byte[][] ids = new byte[2][];
        for (int i = 0; i < 2; i++) {
            SSLEngine clientEngine = engine(client, true, TLS12, SUITE);
            SSLParameters params = clientEngine.getSSLParameters();
            // Endpoint identification makes the JDK client check the host name, the condition
            // under which it offers the session at all.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            clientEngine.setSSLParameters(params);
            converse(clientEngine, engine(server, false, TLS12, SUITE), TLS12, SUITE);
            // The id of each of two connections made on the same client context.
            ids[i] = clientEngine.getSession().getId();
        }
        // true only when the second connection got the first session's id, that is, resumed it.
        System.out.print(Arrays.equals(ids[0], ids[1]));
    }

    /** A TLS 1.2 PSK suite (RFC 4279): no certificates on either side. */
    @Test
    void tls12PskSuite() throws Exception {
        String suite = "TLS_PSK_WITH_AES_128_GCM_SHA256";
        SSLEngine client = engine(pskContext(TLS12, new byte[32], null), true, TLS12, suite);
        SSLEngine server = engine(pskContext(TLS12, new byte[32], null), false, TLS12, suite);
        converse(client, server, TLS12, suite);
        // Both contexts hold only a PSK key manager, so the server has no certificate to send and
        // reports null.
        assertEquals(null, server.getSession().getLocalCertificates());
    }
}
