/*
 * Runs TLS 1.3 handshakes between this provider and the JDK in each role. The cases cover both
 * AES-GCM suites, a HelloRetryRequest from either kind of server, client authentication that
 * succeeds or is refused, and a KeyUpdate on an open connection. Most tests hand a pair of engines
 * to converse, which carries the whole exchange. The key-update test calls handshake, send and
 * close one at a time, so that it can update keys between the handshake and the data. A test that
 * needs a property read once per JVM runs main through jvm and checks its output.
 */
package com.rsa.sslj.handshake;

import static com.rsa.sslj.handshake.Engines.close;
import static com.rsa.sslj.handshake.Engines.context;
import static com.rsa.sslj.handshake.Engines.converse;
import static com.rsa.sslj.handshake.Engines.engine;
import static com.rsa.sslj.handshake.Engines.handshake;
import static com.rsa.sslj.handshake.Engines.jvm;
import static com.rsa.sslj.handshake.Engines.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsse.JsseProvider;

import java.nio.ByteBuffer;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * TLS 1.3 handshakes over SSLEngine between engines of this provider and against the JDK's TLS,
 * followed by application data both ways and close_notify.
 */
class Tls13HandshakeTest {
    private static final String TLS13 = "TLSv1.3";
    /**
     * The suite for tests whose subject is not the suite itself.
     */
    private static final String AES128 = "TLS_AES_128_GCM_SHA256";

    @ParameterizedTest
    @ValueSource(strings = { "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384" })
    void betweenEnginesOfThisProvider(String suite) throws Exception {
        converse(engine(context(new JsseProvider()), true, TLS13, suite),
                engine(context(new JsseProvider()), false, TLS13, suite), TLS13, suite);
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384" })
    void clientAgainstJdkServer(String suite) throws Exception {
        converse(engine(context(new JsseProvider()), true, TLS13, suite),
                engine(context(null), false, TLS13, suite), TLS13, suite);
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384" })
    void serverAgainstJdkClient(String suite) throws Exception {
        converse(engine(context(null), true, TLS13, suite),
                engine(context(new JsseProvider()), false, TLS13, suite), TLS13, suite);
    }

    /**
     * The client shares only secp256r1, which the JDK server is told not to take, so the server
     * asks for secp384r1 with a HelloRetryRequest. The server signs with the RSA key of other.p12,
     * since the JDK drops ecdsa_secp256r1_sha256 along with the group.
     */
    @Test
    void helloRetryRequest() throws Exception {
        String suite = "TLS_AES_256_GCM_SHA384";
        // The client trusts other.p12, the store whose RSA key the server signs with; the second
        // name is the key store and the third the trust store.
        SSLEngine client = engine(context(new JsseProvider(), "server.p12", "other.p12"), true, TLS13, suite);
        SSLEngine server = engine(context(null, "other.p12", "truststore.p12"), false, TLS13, suite);
        SSLParameters parameters = server.getSSLParameters();
        // These constraints refuse only key agreement over secp256r1, so the server cannot use the
        // client's only key share and must ask for another group.
        parameters.setAlgorithmConstraints(new AlgorithmConstraints() {
            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters p) {
                // False only when both conditions hold: for example {KEY_AGREEMENT} with
                // "secp384r1" gives true, and {KEY_AGREEMENT} with "secp256r1" gives false.
                return !primitives.contains(CryptoPrimitive.KEY_AGREEMENT) || !algorithm.equals("secp256r1");
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                // Every key passes; only the named-group check is meant to have any effect.
                return true;
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters p) {
                // The key is ignored, and the answer depends only on the algorithm name.
                return permits(primitives, algorithm, p);
            }
        });
        // getSSLParameters returns a copy, so the constraints take effect only once the parameters
        // are set back on the engine.
        server.setSSLParameters(parameters);
        converse(client, server, TLS13, suite);
    }

    /**
     * The same with this provider as the server, in a JVM of its own (main), as jdk.tls.namedGroups
     * is read once per JVM. The JDK's client shares x25519 and secp256r1; our server, which reads
     * the security property first, takes secp384r1 alone and asks for it with a HelloRetryRequest,
     * as the JDK's debug shows, and the handshake goes on to completion. (Not an FFDHE group: the
     * JDK drops leading zeros of that shared secret, which RFC 8446 7.4.1 keeps; 1 run in 256 fails.)
     */
    @Test
    void helloRetryRequestFromThisServer() throws Exception {
        // main receives this argument and sets it as a security property before any handshake.
        String out = jvm(Tls13HandshakeTest.class, "jdk.tls.namedGroups=secp384r1");
        // These lines come from the JDK client's debug output: a HelloRetryRequest naming
        // secp384r1, and a second ClientHello sent in reply.
        assertTrue(out.contains("\"HelloRetryRequest\": {") && out.contains("\"selected group\": [secp384r1]")
                && out.contains("Produced ClientHello(HRR) handshake message"), out);
        // endsWith, because the debug lines come before the protocol and suite that main prints
        // last.
        assertTrue(out.endsWith("TLSv1.3 TLS_AES_128_GCM_SHA256"), out);
    }

    /** Sets the security properties args (name=value); the JDK's client, with debug, talks to our server. */
    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            // Splits at the first '=', so "jdk.tls.namedGroups=secp384r1" sets jdk.tls.namedGroups
            // to secp384r1; an argument with no '=' makes substring throw.
            Security.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        // The debug output of the JDK's client is the text that helloRetryRequestFromThisServer
        // searches.
        System.setProperty("javax.net.debug", "ssl:handshake");
        SSLEngine client = engine(context(null), true, TLS13, AES128);
        converse(client, engine(context(new JsseProvider()), false, TLS13, AES128), TLS13, AES128);
        System.out.print(client.getSession().getProtocol() + " " + client.getSession().getCipherSuite());
    }

    /** The server asks for a client certificate; each side gets and checks the other's chain. */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void clientCertificateRequested(boolean ourServer) throws Exception {
        // ourServer picks which side is this provider; the other side is always the JDK's.
        SSLEngine client = engine(context(ourServer ? null : new JsseProvider()), true, TLS13, AES128);
        SSLEngine server = engine(context(ourServer ? new JsseProvider() : null), false, TLS13, AES128);
        // Needing a certificate, rather than only wanting one, makes the handshake fail when the
        // client sends none.
        server.setNeedClientAuth(true);
        converse(client, server, TLS13, AES128);
        // The server sees the client's certificate; the default key store gives a subject of
        // CN=localhost.
        assertEquals("CN=localhost", ((X509Certificate) server.getSession().getPeerCertificates()[0])
                .getSubjectX500Principal().getName());
    }

    /** A client without a certificate (its key store holds none) is refused when the server needs one. */
    @Test
    void missingClientCertificateRefused() throws Exception {
        // truststore.p12 serves as both key store and trust store here, and it holds no key, so
        // the client has no certificate to send.
        SSLEngine client = engine(context(null, "truststore.p12", "truststore.p12"), true, TLS13, AES128);
        SSLEngine server = engine(context(new JsseProvider()), false, TLS13, AES128);
        server.setNeedClientAuth(true);
        // The failure comes out of converse as an SSLException; checking its message keeps a
        // failure for any other reason from passing.
        SSLException e = assertThrows(SSLException.class, () -> converse(client, server, TLS13, AES128));
        assertTrue(e.getMessage().contains("No client certificates received"), e.getMessage());
    }

    /** A KeyUpdate that requests the peer's update: both directions move to new keys. */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void keyUpdateKeepsDataFlowing(boolean ourServer) throws Exception {
        // The suite differs between the two cases, so keys get updated under both SHA-256 and
        // SHA-384.
        String suite = ourServer ? AES128 : "TLS_AES_256_GCM_SHA384";
        // The client is always this provider, so whichever engine updateKeys is called on is
        // always one of ours.
        SSLEngine client = engine(context(new JsseProvider()), true, TLS13, suite);
        SSLEngine server = engine(context(ourServer ? new JsseProvider() : null), false, TLS13, suite);
        // Each buffer carries records in one direction only: toServer from client to server,
        // toClient back.
        ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
        ByteBuffer toClient = ByteBuffer.allocate(1 << 17);
        // Both engines begin before the handshake loop exchanges records between them.
        client.beginHandshake();
        server.beginHandshake();
        handshake(client, server, toServer, toClient);
        ((RecordLayer) (ourServer ? server : client)).updateKeys(true);
        // Keys changed just before this loop, so every message below travels under new keys; two
        // rounds check that data still flows once the peer has answered with its own update.
        for (String text : new String[] {"after update", "and once more"}) {
            send(client, server, toServer, "client " + text);
            send(server, client, toClient, "server " + text);
        }
        // Each direction is closed in turn: first the client's close_notify reaches the server,
        // then the server's reaches the client.
        close(client, server, toServer);
        close(server, client, toClient);
    }
}
