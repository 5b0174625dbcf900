/*
 * Runs TLS 1.2 handshakes for each key exchange between this provider's engines and the JDK's TLS,
 * which context(null) supplies; engine(..., true, ...) makes the client and engine(..., false,
 * ...) the server. converse takes a pair through handshake, data both ways and close_notify. The
 * resumption test keeps one client context and one server context across two connections, so the
 * second handshake can resume the first session. The DHE key-size test runs main in a JVM of its
 * own and compares what main prints.
 */
package com.rsa.sslj.handshake;

import static com.rsa.sslj.handshake.Engines.context;
import static com.rsa.sslj.handshake.Engines.converse;
import static com.rsa.sslj.handshake.Engines.engine;
import static com.rsa.sslj.handshake.Engines.jvm;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rsa.jsse.JsseProvider;

import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * TLS 1.2 handshakes through SSLEngineImpl, against itself and against the JDK's TLS in both
 * roles, each followed by application data both ways and close_notify.
 */
class Tls12HandshakeTest {
    private static final String TLS12 = "TLSv1.2";

    /** One suite per key exchange: ECDHE_ECDSA, ECDHE_RSA (SHA-384 PRF), DHE_RSA, RSA (CBC, HMAC). */
    static Stream<String> suites() {
        return Stream.of("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA");
    }

    @ParameterizedTest
    @MethodSource("suites")
    void handshakeBetweenTwoEngines(String suite) throws Exception {
        // Both engines come from this one context, so one provider instance serves both roles.
        SSLContext ours = context(new JsseProvider());
        converse(engine(ours, true, TLS12, suite), engine(ours, false, TLS12, suite), TLS12, suite);
    }

    @ParameterizedTest
    @MethodSource("suites")
    void clientRoleAgainstJdkServer(String suite) throws Exception {
        converse(engine(context(new JsseProvider()), true, TLS12, suite), engine(context(null), false, TLS12, suite),
                TLS12, suite);
    }

    @ParameterizedTest
    @MethodSource("suites")
    void serverRoleAgainstJdkClient(String suite) throws Exception {
        converse(engine(context(null), true, TLS12, suite), engine(context(new JsseProvider()), false, TLS12, suite),
                TLS12, suite);
    }

    /** A second connection to the same peer resumes the session (abbreviated handshake). */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void resumesSessionAgainstJdk(boolean ourClient) throws Exception {
        String suite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
        // Exactly one side is this provider and the other is the JDK's, as chosen by ourClient.
        SSLContext client = context(ourClient ? new JsseProvider() : null);
        SSLContext server = context(ourClient ? null : new JsseProvider());
        byte[][] ids = new byte[2][];
        // The contexts are made once, outside the loop; both connections use them, which is what
        // lets the second handshake find the first session.
        for (int i = 0; i < 2; i++) {
            SSLEngine clientEngine = engine(client, true, TLS12, suite);
            SSLEngine serverEngine = engine(server, false, TLS12, suite);
            converse(clientEngine, serverEngine, TLS12, suite);
            // Both ends of each connection must report the same session id.
            assertArrayEquals(clientEngine.getSession().getId(), serverEngine.getSession().getId());
            ids[i] = clientEngine.getSession().getId();
        }
        // Equal ids across the two connections show that the second handshake resumed the first
        // session rather than creating a new one.
        assertArrayEquals(ids[0], ids[1]);
    }

    /**
     * With jdk.tls.ephemeralDHKeySize at 3072 (read once per JVM, so in a JVM of its own: main),
     * our server keeps the DHE suites whose key size that is, and the JDK's client gets one.
     */
    @Test
    void dheSuiteKeptUnderEphemeralKeySizeLimit() throws Exception {
        // jvm runs main in a fresh JVM, and main prints only the negotiated suite, so a match
        // shows the JDK's client got the DHE suite from our server.
        assertEquals("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", jvm(Tls12HandshakeTest.class));
    }

    public static void main(String[] args) throws Exception {
        // This comes first in main because the property is read once per JVM and must be set
        // before any handshake reads it.
        System.setProperty("jdk.tls.ephemeralDHKeySize", "3072");
        String suite = "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256";
        SSLEngine client = engine(context(null), true, TLS12, suite);
        converse(client, engine(context(new JsseProvider()), false, TLS12, suite), TLS12, suite);
        // print rather than println: the test compares the whole output exactly, and a trailing
        // line break would make it differ.
        System.out.print(client.getSession().getCipherSuite());
    }
}
