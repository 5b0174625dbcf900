/*
 * Drives pairs of SSLEngines through TLS 1.2 renegotiation and through records whose sizes the
 * security properties shape. Each pair has one side from JsseProvider and the other from the JDK's
 * TLS, chosen by passing null to context. Each test allocates its own two 128 KiB wire buffers,
 * one per direction, and hands them to the shared Engines helpers, which move records between the
 * engines. The fragment test cannot set its properties in this JVM. It passes suite, servers and
 * properties to main in another JVM and compares the list main prints with the expected one. The
 * Certificate test calls ProcessCertificateTask directly on a HandshakeContext, with no engine
 * involved.
 */
package com.rsa.sslj.handshake;

import static com.rsa.sslj.handshake.Engines.close;
import static com.rsa.sslj.handshake.Engines.context;
import static com.rsa.sslj.handshake.Engines.engine;
import static com.rsa.sslj.handshake.Engines.handshake;
import static com.rsa.sslj.handshake.Engines.jvm;
import static com.rsa.sslj.handshake.Engines.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.TestKeys;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * TLS 1.2 renegotiation started by either side, and the fragment limits, truncated HMAC and
 * extended master secret the security properties configure.
 */
class RenegotiationAndFragmentTest {
    private static final String TLS12 = "TLSv1.2";

    /**
     * After a handshake and data, one side begins a new handshake (ClientHello, or HelloRequest
     * from a server); the other side, the JDK's TLS, takes part and the connection carries on.
     * Our client offers TLS 1.3 as well, but renegotiates with a TLS 1.2 ClientHello; the extended
     * master secret of its first hello keeps the session resumable in the renegotiation.
     */
    @ParameterizedTest
    @CsvSource({"true,true", "true,false", "false,true", "false,false"})
    void renegotiatesFromEitherSide(boolean ourClient, boolean clientStarts) throws Exception {
        // One ECDHE-RSA GCM suite for both engines, so the first handshake and the renegotiation
        // can only agree on it.
        String suite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
        SSLEngine client = engine(context(ourClient ? new JsseProvider() : null), true, TLS12, suite);
        SSLEngine server = engine(context(ourClient ? null : new JsseProvider()), false, TLS12, suite);
        // The client would take TLS 1.3 too; the server speaks TLS 1.2 only.
        client.setEnabledProtocols(new String[] {TLS12, "TLSv1.3"});
        ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
        ByteBuffer toClient = ByteBuffer.allocate(1 << 17);
        // Both engines start in this order before the helper moves records; the first call to
        // handshake completes the initial handshake, and send shows data flows before any
        // renegotiation.
        client.beginHandshake();
        server.beginHandshake();
        handshake(client, server, toServer, toClient);
        send(client, server, toServer, "before");

        // The starter writes into the buffer its peer reads: toServer when the client starts,
        // toClient when the server starts.
        SSLEngine starter = clientStarts ? client : server;
        SSLEngine peer = clientStarts ? server : client;
        ByteBuffer wire = clientStarts ? toServer : toClient;
        // On an established engine beginHandshake starts a new handshake, and wrapping an empty
        // buffer then yields only its opening message, a ClientHello from a client or a
        // HelloRequest from a server.
        starter.beginHandshake();
        starter.wrap(ByteBuffer.allocate(0), wire);
        // Flip so the peer reads what was just written.
        wire.flip();
        peer.unwrap(wire, ByteBuffer.allocate(1 << 17));
        // Compact puts the buffer back in write mode with any unread bytes kept at the front,
        // which the handshake helper expects.
        wire.compact();
        // The peer must have taken up the new handshake from that one message; otherwise the next
        // call would have nothing to drive.
        assertNotEquals(HandshakeStatus.NOT_HANDSHAKING, peer.getHandshakeStatus());
        // The same helper and buffers finish the second handshake that the first exchange opened.
        handshake(client, server, toServer, toClient);

        // Data in both directions after the renegotiation shows the connection carries on.
        send(server, client, toClient, "after, from the server");
        send(client, server, toServer, "after, from the client");
        close(client, server, toServer);
    }

    /**
     * Our TLS 1.2 server with renegotiation switched off (com.rsa.ssl.renegotiation=disabled sets
     * this) refuses the client's second handshake with a warning, which ends the JDK client's.
     */
    @Test
    void serverWithRenegotiationOffRefusesIt() throws Exception {
        String suite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
        SSLEngine client = engine(context(null), true, TLS12, suite);
        SSLEngine server = engine(context(new JsseProvider()), false, TLS12, suite);
        ((SSLEngineImpl) server).setAllowUnsafeRenegotiation(false);
        ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
        ByteBuffer toClient = ByteBuffer.allocate(1 << 17);
        client.beginHandshake();
        server.beginHandshake();
        handshake(client, server, toServer, toClient);
        send(client, server, toServer, "before");
        // The JDK client starts a second handshake and our server reads its ClientHello, as in the
        // test above.
        client.beginHandshake();
        client.wrap(ByteBuffer.allocate(0), toServer);
        toServer.flip();
        server.unwrap(toServer, ByteBuffer.allocate(1 << 17));
        toServer.compact();
        // The refusal surfaces while the helper drives the rest; checking the message prefix ties
        // the exception to the warning alert and not to some other handshake failure.
        SSLHandshakeException e = assertThrows(SSLHandshakeException.class,
                () -> handshake(client, server, toServer, toClient));
        assertTrue(e.getMessage().startsWith("received handshake warning"), e.getMessage());
    }

    /**
     * A client that renegotiates, holding the server's certificate of the last handshake, answers
     * a Certificate message without certificates with bad_certificate.
     */
    @Test
    void emptyCertificateInRenegotiationIsABadCertificate() throws Exception {
        // The state looks like a renegotiation: a session to resume is set and the server's
        // certificate from the earlier handshake is known.
        HandshakeContext state = new HandshakeContext();
        state.setSessionToResume(SSLSessionImpl.NULL_SESSION);
        state.setPeerCertificates(new X509Certificate[] {
            (X509Certificate) TestKeys.load("server.p12").getCertificate("server")});
        // The task runs with null for its last two arguments, outside any engine; the empty array
        // is the Certificate message without certificates.
        AlertException e = assertThrows(AlertException.class, () -> new ProcessCertificateTask(
                new CertificateMessage(new X509Certificate[0]), true).execute(state, null, null));
        assertEquals(AlertDescription.BAD_CERTIFICATE, e.getAlertCode());
    }

    /**
     * The properties are read once per JVM, so each set runs in a JVM of its own (main). CBC
     * records of a 2000-byte write: max_fragment_length 1024 from our client cuts them to 1024
     * bytes + 20-byte MAC + padding + IV = 1072, with the JDK's server and ours; truncated HMAC
     * (ours only) leaves a 10-byte MAC, 1056. Extended master secret is agreed with both.
     * TLS 1.3 record_size_limit 256 (client) and 300 (server): each side writes the peer's limit
     * less 9 (content type, up to 8 bytes of padding) of data per record: 291 and 247.
     */
    @Test
    void configuredFragmentLimitsShowInRecordSizes() throws Exception {
        String ext = "com.rsa.ssl.tlsextensions.";
        Class<?> main = RenegotiationAndFragmentTest.class;
        // Entries come per server in the order "jdk,ours" is split in main: the client's record,
        // the server's record, then the extended master secret flag.
        assertEquals("[1072/1024, 1072/1024, true, 1056/1024, 1056/1024, true]", jvm(main, TLS12,
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "jdk,ours", ext + "client.maxfragmentlength.length=1024",
                ext + "client.truncatedhmac=enabled", ext + "server.truncatedhmac=enabled"));
        // Only our server runs here; the first entry is the client's write limited by the server's
        // 300, the second the server's limited by the client's 256.
        assertEquals("[313/291, 265/247]", jvm(main, "TLSv1.3", "TLS_AES_128_GCM_SHA256", "ours",
                ext + "client.recordsizelimit.length=256", ext + "server.recordsizelimit.length=300"));
    }

    /**
     * Sets the security properties (args from 3 on); our client, which offers TLS 1.2 and 1.3,
     * talks to each server (args[2]: jdk, ours) of protocol args[0] with suite args[1]. Prints per
     * connection the record size/data bytes of a 2000-byte write by each side, and for TLS 1.2
     * whether the session has an extended master secret.
     */
    public static void main(String[] args) throws Exception {
        // Property arguments start at index 3. Each is split at its first '=', so a value may
        // itself contain '='. An argument without '=' gives indexOf -1 and substring throws.
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            Security.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        // List.toString gives the bracketed, comma-separated form the test compares with.
        List<Object> out = new ArrayList<Object>();
        for (String peer : args[2].split(",")) {
            // "jdk" selects the JDK's TLS through a null provider; any other name selects ours.
            Provider provider = peer.equals("jdk") ? null : new JsseProvider();
            // The client is always ours and offers both versions, whatever single protocol the
            // server is limited to.
            SSLEngine client = engine(context(new JsseProvider()), true, args[0], args[1]);
            client.setEnabledProtocols(new String[] {TLS12, "TLSv1.3"});
            SSLEngine server = engine(context(provider), false, args[0], args[1]);
            ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
            ByteBuffer toClient = ByteBuffer.allocate(1 << 17);
            client.beginHandshake();
            server.beginHandshake();
            handshake(client, server, toServer, toClient);
            // The client writes first, then the server, which fixes the order of the two entries
            // per connection.
            for (SSLEngine from : new SSLEngine[] {client, server}) {
                // Fresh buffers for each write, so the record read back is the only one in them.
                ByteBuffer wire = ByteBuffer.allocate(1 << 15);
                ByteBuffer app = ByteBuffer.allocate(1 << 15);
                // 2000 bytes exceed every limit used here, so the first record is full-size.
                from.wrap(ByteBuffer.allocate(2000), wire);
                // Absolute read of the record header's length field (bytes 3 and 4, after content
                // type and version): the body size without the 5-byte header. It leaves position
                // alone, so flip still covers the whole record.
                int size = wire.getShort(3);
                wire.flip();
                (from == client ? server : client).unwrap(wire, app);
                // After the other engine unwraps, app.position() is the number of plaintext bytes
                // that record carried.
                out.add(size + "/" + app.position());
            }
            // The extended master secret flag is added only for TLS 1.2, once per server after
            // both sizes.
            if (args[0].equals(TLS12)) {
                out.add(((SSLSessionImpl) client.getSession()).isExtendedMasterSecret());
            }
        }
        // print, not println, so the output is exactly the list's string.
        System.out.print(out);
    }
}
