/*
 * Runs SNI handshakes over TLS 1.2 and 1.3 between a server of this provider and clients of this
 * provider and of SunJSSE. The local context and engine helpers wrap the Engines ones: both sides
 * take keys and trust from sni.p12, a client names one host, and the server gets a name matcher
 * instead. Each name gets fresh engines and buffers. The run then checks either the server's leaf
 * certificate subject or, for the unmatched name, the alert raised and the alert the client
 * receives.
 */
package com.rsa.sslj.handshake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.TestKeys;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Server name indication: a server of this provider holding one.test and two.test answers each
 * name its client (this provider's or the JDK's) sets in SSLParameters with that certificate, and
 * its SNIMatcher refuses any other name with an unrecognized_name alert.
 */
class SniTest {

    private static SSLContext context(Provider provider) throws Exception {
        // sni.p12 serves as both key store and trust store, so the client trusts whichever
        // certificate the server picks from it.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", provider);
        kmf.init(TestKeys.load("sni.p12"), TestKeys.PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", provider);
        tmf.init(TestKeys.load("sni.p12"));
        // "TLS" leaves the version to the protocol set later on each engine.
        SSLContext context = SSLContext.getInstance("TLS", provider);
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * name is used only for a client; the server engines get null.
     */
    private static SSLEngine engine(SSLContext context, boolean client, String protocol, String suite, String name) {
        SSLEngine engine = Engines.engine(context, client, protocol, suite);
        SSLParameters params = engine.getSSLParameters();
        if (client) {
            params.setServerNames(Collections.singletonList(new SNIHostName(name)));
        } else {
            // The pattern accepts exactly one.test and two.test, so three.test fails the match.
            params.setSNIMatchers(Collections.singletonList(SNIHostName.createSNIMatcher("(one|two)\\.test")));
        }
        engine.setSSLParameters(params);
        return engine;
    }

    @ParameterizedTest
    @CsvSource({"TLSv1.2, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLSv1.3, TLS_AES_128_GCM_SHA256"})
    void serverAnswersEachNameWithItsCertificateAndRefusesOthers(String protocol, String suite) throws Exception {
        // One server context serves every client and name.
        SSLContext server = context(new JsseProvider());
        for (Provider provider : new Provider[] {new JsseProvider(), Security.getProvider("SunJSSE")}) {
            for (String name : new String[] {"one.test", "two.test", "three.test"}) {
                // A new client context each time: the JDK's client would resume the last session
                // (and send its name again) on the same host and port.
                SSLContext client = context(provider);
                SSLEngine c = engine(client, true, protocol, suite, name);
                SSLEngine s = engine(server, false, protocol, suite, null);
                ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
                ByteBuffer toClient = ByteBuffer.allocate(1 << 17);
                c.beginHandshake();
                s.beginHandshake();
                if (name.equals("three.test")) {
                    // The server raises unrecognized_name (112); with com.rsa.ssl.realalerts off,
                    // the alert on the wire says access_denied.
                    SSLException e = assertThrows(SSLException.class, () -> Engines.handshake(c, s, toServer, toClient));
                    // The alert code raised inside the server is the exception's cause.
                    assertEquals(112, ((AlertException) e.getCause()).getAlertCode());
                    // Wrapping flushes the pending alert into toClient for the client to read.
                    s.wrap(ByteBuffer.allocate(0), toClient);
                    toClient.flip();
                    SSLException alert = assertThrows(SSLException.class, () -> c.unwrap(toClient, ByteBuffer.allocate(1 << 17)));
                    // The two client providers word the alert differently; lower-casing and
                    // turning spaces into underscores lets "Access Denied" and "access_denied"
                    // both match.
                    assertTrue(alert.getMessage().toLowerCase().replace(' ', '_').contains("access_denied"));
                    // After the failure there is no session whose certificate could be checked.
                    continue;
                }
                Engines.handshake(c, s, toServer, toClient);
                // The leaf's subject names the requested host, "CN=two.test" for two.test, which
                // shows the server chose its certificate by name.
                X509Certificate leaf = (X509Certificate) c.getSession().getPeerCertificates()[0];
                assertEquals("CN=" + name, leaf.getSubjectX500Principal().getName());
            }
        }
    }
}
