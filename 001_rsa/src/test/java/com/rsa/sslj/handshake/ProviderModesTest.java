/*
 * Builds this provider in a Suite B mode and in a FIPS 140 mode and checks what its engines enable
 * and what they send, then runs handshakes against the JDK's provider, reached by passing null to
 * Engines.context. engine() sets only the peer host and the role, so the enabled protocols and
 * suites are the provider's defaults for its mode. The Suite B test also reads the alert the JDK's
 * server sends once negotiation fails.
 */
package com.rsa.sslj.handshake;

import static com.rsa.sslj.handshake.Engines.context;
import static com.rsa.sslj.handshake.Engines.handshake;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.FIPS140Role;
import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.SuiteBMode;

import java.nio.ByteBuffer;
import java.security.interfaces.ECPublicKey;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

/**
 * Providers built in a Suite B or a FIPS 140 mode, against the JDK's TLS.
 */
class ProviderModesTest {

    /**
     * The host and port are peer hints only; no protocol or suite is set, so the context's
     * defaults decide what is offered.
     */
    private static SSLEngine engine(SSLContext context, boolean client) {
        SSLEngine engine = context.createSSLEngine("localhost", 443);
        engine.setUseClientMode(client);
        return engine;
    }

    /**
     * Suite B at 128 bits offers only its TLS 1.2 suites. As a server with an EC P-256 chain it
     * completes a handshake with the JDK's client (which offers TLS 1.3 too); as a client it finds
     * nothing to agree on with an RSA-only server, which answers with handshake_failure.
     */
    @Test
    void suiteBTakesEcP256AndRefusesRsaOnlyServer() throws Exception {
        JsseProvider suiteB = new JsseProvider(SuiteBMode.SUITEB_MODE_128);
        SSLEngine client = engine(context(null, "suiteb.p12", "suiteb-trust.p12"), true);
        SSLEngine server = engine(context(suiteB, "suiteb.p12", "suiteb-trust.p12"), false);
        client.beginHandshake();
        server.beginHandshake();
        handshake(client, server, ByteBuffer.allocate(1 << 17), ByteBuffer.allocate(1 << 17));
        assertEquals("TLSv1.2", client.getSession().getProtocol());
        assertEquals("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", client.getSession().getCipherSuite());
        // The bit length of the curve's group order, 256, shows the JDK client received a P-256
        // key.
        assertEquals(256, ((ECPublicKey) client.getSession().getPeerCertificates()[0].getPublicKey())
                .getParams().getOrder().bitLength());

        SSLEngine ours = engine(context(suiteB, "suiteb.p12", "suiteb-trust.p12"), true);
        // Exact arrays, so both the set and the order of what Suite B 128 enables are fixed.
        assertArrayEquals(new String[] {"TLSv1.2"}, ours.getEnabledProtocols());
        assertArrayEquals(new String[] {"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256"}, ours.getEnabledCipherSuites());
        SSLEngine rsaOnly = engine(context(null, "other.p12", "truststore.p12"), false);
        ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
        ByteBuffer toClient = ByteBuffer.allocate(1 << 17);
        ours.beginHandshake();
        rsaOnly.beginHandshake();
        // With no suite in common, the handshake fails.
        assertThrows(SSLHandshakeException.class, () -> handshake(ours, rsaOnly, toServer, toClient));
        // Wrapping an empty buffer lets the RSA-only server emit its pending alert into toClient,
        // which is flipped so our engine can read it.
        rsaOnly.wrap(ByteBuffer.allocate(0), toClient);
        toClient.flip();
        SSLException refused = assertThrows(SSLException.class,
                () -> ours.unwrap(toClient, ByteBuffer.allocate(1 << 17)));
        assertEquals("Fatal Alert received: Handshake Failure", refused.getMessage());
    }

    /**
     * FIPS 140 SSL mode and the role show in the provider's name; its ClientHello offers only
     * suites of that mode, and the handshake with the JDK's server ends on one of them.
     */
    @Test
    void fipsSslModeOffersOnlyItsSuites() throws Exception {
        JsseProvider fips = new JsseProvider(FIPS140Mode.FIPS140_SSL_MODE, FIPS140Role.USER_ROLE);
        // The name is made of the provider name, mode and role, joined by slashes.
        assertEquals("RsaJsse/FIPS140_SSL_MODE/USER_ROLE", fips.getName());
        List<CipherSuite> allowed = CipherSuite.suitesForMode(FIPS140Mode.FIPS140_SSL_MODE, SuiteBMode.NON_SUITEB_MODE);
        SSLEngine client = engine(context(fips), true);
        SSLEngine server = engine(context(null), false);
        ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
        // A first wrap on a client engine starts the handshake and writes the ClientHello;
        // toServer is not flipped, so absolute gets index it from 0.
        client.wrap(ByteBuffer.allocate(0), toServer);
        // ClientHello: record and message headers, version, random, session id, then the suites.
        int at = 5 + 4 + 2 + 32;
        // Skips the length byte and the id: an empty id gives 44, a 32-byte id gives 76; there
        // sits the 2-byte length of the suite list.
        at += 1 + toServer.get(at);
        // Each suite is two bytes, from at + 2 up to at + 2 + the list length; every one must
        // belong to the FIPS SSL mode.
        for (int i = at + 2; i < at + 2 + toServer.getShort(at); i += 2) {
            assertTrue(allowed.contains(CipherSuite.fromIdBytes(new byte[] {toServer.get(i), toServer.get(i + 1)})));
        }
        server.beginHandshake();
        // toServer already holds the ClientHello, so the handshake goes on from it.
        handshake(client, server, toServer, ByteBuffer.allocate(1 << 17));
        // The negotiated suite, read on the JDK's side, must also be one the mode allows.
        assertTrue(allowed.contains(CipherSuite.fromName(server.getSession().getCipherSuite())));
    }
}
