/*
 * Tests the provider through the standard JCA factory calls a user would make: key and trust
 * manager factories over the test key stores, a TLS and a Default SSLContext, and the trust
 * manager's issuer and host name checks. The provider is registered once for the class and removed
 * afterwards. The Default test changes javax.net.ssl system properties and restores them in a
 * finally block. The last test pairs JDK sockets on loopback with this provider's trust manager.
 */
package com.rsa.jsse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The provider as a user adds and uses it, with the key stores of TestKeys.
 */
class JsseProviderTest {

    /**
     * Shared by all tests; set in addProvider before any test runs.
     */
    private static JsseProvider provider;

    @BeforeAll
    static void addProvider() {
        provider = new JsseProvider();
        Security.addProvider(provider);
    }

    @AfterAll
    static void removeProvider() {
        // Removed by name, so tests run later in the same JVM do not find it registered.
        Security.removeProvider(provider.getName());
    }

    private static X509Certificate[] chain(String name, String alias) throws Exception {
        Certificate[] chain = TestKeys.load(name).getCertificateChain(alias);
        // Copies the chain into an X509Certificate array; KeyStore returns null for an unknown
        // alias, which fails here with a NullPointerException.
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    private static TrustManagerFactory trustManagerFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", provider);
        tmf.init(TestKeys.load("truststore.p12"));
        return tmf;
    }

    @Test
    void servesContextAndManagersFromKeyStores() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", provider);
        kmf.init(TestKeys.load("server.p12"), TestKeys.PASSWORD);
        X509KeyManager km = (X509KeyManager) kmf.getKeyManagers()[0];
        // server.p12 holds an RSA key "server" and an EC key "ec", so asking for RSA must give
        // "server"; its chain is the leaf plus the Test CA certificate, hence a length of two.
        assertEquals("server", km.chooseServerAlias("RSA", null, null));
        assertEquals(2, km.getCertificateChain("server").length);

        SSLContext context = SSLContext.getInstance("TLS", provider);
        // The context must come from this provider, not from another registered one.
        assertSame(provider, context.getProvider());
        context.init(kmf.getKeyManagers(), trustManagerFactory().getTrustManagers(), null);
        assertNotNull(context.getSocketFactory());
        assertNotNull(context.getServerSessionContext());
    }

    @Test
    void defaultContextComesFromSystemPropertiesAndRefusesInit() throws Exception {
        String[] keys = {"javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.keyStoreType",
                "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
        // The current values are saved first, since the finally block restores each one, or clears
        // it when it was unset.
        String[] saved = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            saved[i] = System.getProperty(keys[i]);
        }
        try {
            System.setProperty("javax.net.ssl.keyStore", TestKeys.path("server.p12"));
            System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
            System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStore", TestKeys.path("truststore.p12"));
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            SSLContext context = SSLContext.getInstance("Default", provider);
            assertNotNull(context.getSocketFactory());
            // A Default context is already initialised from the properties, so a second init is
            // refused.
            assertThrows(KeyManagementException.class, () -> context.init(null, null, null));

            // Pointing the trust store at a file that does not exist makes building a new Default
            // context fail.
            System.setProperty("javax.net.ssl.trustStore", TestKeys.path("truststore.p12") + ".missing");
            assertThrows(SecurityException.class, () -> SSLContext.getInstance("Default", provider));
        } finally {
            for (int i = 0; i < keys.length; i++) {
                if (saved[i] == null) {
                    System.clearProperty(keys[i]);
                } else {
                    System.setProperty(keys[i], saved[i]);
                }
            }
        }
    }

    @Test
    void trustManagerChecksIssuerAndHostName() throws Exception {
        X509ExtendedTrustManager tm = (X509ExtendedTrustManager) trustManagerFactory().getTrustManagers()[0];
        X509Certificate[] trusted = chain("server.p12", "server");
        // server.p12's chain ends at the Test CA held in the trust store, so this check passes;
        // other.p12 is self-signed by a key the trust store does not hold.
        tm.checkServerTrusted(trusted, "ECDHE_RSA");
        assertThrows(CertificateException.class,
                () -> tm.checkServerTrusted(chain("other.p12", "other"), "ECDHE_RSA"));

        // A JDK engine is used only to carry the peer host name and the HTTPS endpoint
        // identification setting into the three-argument check.
        SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
        jdk.init(null, null, null);
        SSLParameters https = new SSLParameters();
        https.setEndpointIdentificationAlgorithm("HTTPS");
        // localhost is among the certificate's subject alternative names and wrong.example is not,
        // so only the second engine's check fails.
        SSLEngine right = jdk.createSSLEngine("localhost", 443);
        right.setSSLParameters(https);
        tm.checkServerTrusted(trusted, "ECDHE_RSA", right);
        SSLEngine wrong = jdk.createSSLEngine("wrong.example", 443);
        wrong.setSSLParameters(https);
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(trusted, "ECDHE_RSA", wrong));
    }

    /**
     * The JDK's sockets with this provider's trust manager, against a JDK server whose certificate
     * names localhost alone: a socket made for localhost matches it; one made for the address
     * 127.0.0.1 does not, though that address looks up as localhost.
     */
    @Test
    void trustManagerMatchesTheHostTheSocketWasMadeFor() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(TestKeys.load("name.p12"), TestKeys.PASSWORD);
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", provider);
        tmf.init(TestKeys.load("name.p12"));
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        SSLParameters https = new SSLParameters();
        https.setEndpointIdentificationAlgorithm("HTTPS");
        // Port 0 picks a free port, the backlog is 2, and binding to loopback keeps the listener
        // off other interfaces.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 2, loopback)) {
            // The server thread accepts exactly two connections, one for each client socket below;
            // the join at the end waits for it.
            Thread peer = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (SSLSocket s = (SSLSocket) listener.accept()) {
                        s.startHandshake();
                    } catch (IOException e) {
                        // the refused handshake
                    }
                }
            });
            peer.start();
            // This socket keeps the host name localhost, which the trust manager matches against
            // the certificate's DNS name.
            try (SSLSocket byName = (SSLSocket) client.getSocketFactory().createSocket("localhost", listener.getLocalPort())) {
                // Endpoint identification is set per socket; without it the trust manager would
                // not compare host names at all.
                byName.setSSLParameters(https);
                byName.startHandshake();
            }
            try (SSLSocket byAddress = (SSLSocket) client.getSocketFactory().createSocket(loopback, listener.getLocalPort())) {
                byAddress.setSSLParameters(https);
                assertThrows(SSLHandshakeException.class, byAddress::startHandshake);
            }
            peer.join();
        }
    }
}
