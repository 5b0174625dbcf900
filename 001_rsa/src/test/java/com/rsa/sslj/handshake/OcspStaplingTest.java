/*
 * Starts an OCSP responder process and writes a CA and two server certificates once for the class,
 * then runs in-memory TLS handshakes between a server of this provider and clients of this
 * provider or of SunJSSE, with each certificate in turn. startResponder must finish first: it
 * creates the temporary directory that every openssl call and context() read from. The responder's
 * port is known only after it logs it, so the leaf certificates, whose AIA carries that port, are
 * issued afterwards. stopResponder ends the process and empties the directory. The last test
 * checks CertChainTrustManager path building from local stores alone, with revocation off.
 */
package com.rsa.sslj.handshake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jcp.X509V1ValidatorParameters;
import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.TestKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPathParameters;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * OCSP stapling: a server of this provider fetches the status of its certificate from the
 * responder its AIA names (openssl ocsp on a loopback port, so openssl must be installed) and
 * staples it; clients of this provider and of the JDK, with revocation checking on, accept the
 * good certificate and refuse the revoked one. The test JVM runs with
 * jdk.tls.server.enableStatusRequestExtension=true (001_rsa/pom.xml).
 */
class OcspStaplingTest {

    /**
     * Shared working directory, set once in startResponder; every openssl command runs in it and
     * every file name is resolved against it.
     */
    private static File dir;
    /**
     * Stays null if startResponder fails before the process starts, which is why stopResponder
     * checks it.
     */
    private static Process responder;

    @BeforeAll
    static void startResponder() throws Exception {
        dir = Files.createTempDirectory("ocsp").toFile();
        // Self-signed CA with an unencrypted key (-nodes), so the responder and the signing steps
        // can read it without a passphrase prompt.
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.crt", "-subj",
                "/CN=OCSP Test CA", "-days", "2");
        // openssl index format, one tab-separated line per certificate: status (V valid, R
        // revoked), expiry, revocation time, hex serial, file name, subject. The serials 1001 and
        // 1002 must equal the -set_serial values used below, or the responder will not report good
        // or revoked for those certificates.
        Files.writeString(new File(dir, "index.txt").toPath(), "V\t301231235959Z\t\t1001\tunknown\t/CN=localhost\n"
                + "R\t301231235959Z\t240101000000Z\t1002\tunknown\t/CN=localhost\n");
        File log = new File(dir, "ocsp.log");
        // Port 0 lets the system choose a free port; the responder's output goes to the log so the
        // chosen port can be read back from it.
        responder = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", "0", "-rsigner", "ca.crt",
                "-rkey", "ca.key", "-CA", "ca.crt", "-ignore_err").directory(dir).redirectErrorStream(true)
                .redirectOutput(log).start();
        Matcher accept = Pattern.compile("ACCEPT .*:(\\d+)").matcher("");
        // Polls up to 100 times at 100 ms, about ten seconds, before giving up.
        for (int i = 0; i < 100 && !accept.reset(Files.readString(log.toPath())).find(); i++) {
            Thread.sleep(100);
        }
        // find(0) searches again from the start, so group(1) is set below even after a successful
        // loop; on timeout the assertion fails and shows the log.
        assertTrue(accept.find(0), "openssl ocsp did not start: " + Files.readString(log.toPath()));
        // The SAN lets the name "localhost" match, and the AIA points at the responder on
        // loopback; the server takes its OCSP URI from there.
        Files.writeString(new File(dir, "leaf.cnf").toPath(), "subjectAltName=DNS:localhost\n"
                + "authorityInfoAccess=OCSP;URI:http://127.0.0.1:" + accept.group(1) + "\n");
        // Each pair holds a file prefix and a hex serial, so both certificates share the subject
        // /CN=localhost but get opposite statuses from the index.
        for (String[] leaf : new String[][] {{"good", "1001"}, {"revoked", "1002"}}) {
            openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", leaf[0] + ".key", "-out", leaf[0] + ".csr",
                    "-subj", "/CN=localhost");
            openssl("x509", "-req", "-in", leaf[0] + ".csr", "-CA", "ca.crt", "-CAkey", "ca.key", "-set_serial",
                    "0x" + leaf[1], "-days", "2", "-extfile", "leaf.cnf", "-out", leaf[0] + ".crt");
            // Bundles the key, the leaf and the CA under alias "server" with password "changeit",
            // the same password context() uses to load it.
            openssl("pkcs12", "-export", "-in", leaf[0] + ".crt", "-inkey", leaf[0] + ".key", "-certfile", "ca.crt",
                    "-name", "server", "-passout", "pass:changeit", "-out", leaf[0] + ".p12");
        }
    }

    @AfterAll
    static void stopResponder() throws Exception {
        if (responder != null) {
            responder.destroy();
            responder.waitFor(10, TimeUnit.SECONDS);
        }
        // The directory holds only flat files, and File.delete fails on a non-empty directory, so
        // the files go first.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /**
     * Prepends the program name and runs in dir with stderr merged into stdout.
     */
    private static void openssl(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "openssl";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // The output is read fully before waiting, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        // The && short-circuits, so exitValue is only read once waitFor has seen the process end;
        // otherwise the assertion fails with the command and its output.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, String.join(" ", command) + ": " + out);
    }

    /** A context whose key manager holds keyStore and whose trust manager checks revocation. */
    private static SSLContext context(Provider provider, String keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, keyStore))) {
            keys.load(in, "changeit".toCharArray());
        }
        // The key manager comes from the given provider, so each side signs with its own
        // provider's code.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", provider);
        kmf.init(keys, "changeit".toCharArray());
        X509Certificate ca;
        try (InputStream in = new FileInputStream(new File(dir, "ca.crt"))) {
            ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // The test CA is the only anchor, so any chain must end at it.
        Set<TrustAnchor> anchors = Collections.singleton(new TrustAnchor(ca, null));
        CertPathParameters params;
        // SunJSSE is given PKIXBuilderParameters and this provider X509V1ValidatorParameters; both
        // have revocation enabled, so the status of the server's leaf decides the outcome.
        if (provider.getName().equals("SunJSSE")) {
            PKIXBuilderParameters pkix = new PKIXBuilderParameters(anchors, new X509CertSelector());
            pkix.setRevocationEnabled(true);
            params = pkix;
        } else {
            X509V1ValidatorParameters v1 = new X509V1ValidatorParameters(anchors);
            v1.setRevocationEnabled(true);
            params = v1;
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", provider);
        tmf.init(new CertPathTrustManagerParameters(params));
        SSLContext context = SSLContext.getInstance("TLS", provider);
        // A null SecureRandom makes the context use its default source.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    @ParameterizedTest
    @CsvSource({"TLSv1.2, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLSv1.3, TLS_AES_128_GCM_SHA256"})
    void clientChecksTheStapledStatus(String protocol, String suite) throws Exception {
        // The client's provider varies, while the server is always this provider, since it is the
        // one doing the stapling.
        for (Provider provider : new Provider[] {new JsseProvider(), Security.getProvider("SunJSSE")}) {
            for (String leaf : new String[] {"good", "revoked"}) {
                // The client always loads good.p12 as its own key store; only the server's leaf
                // changes between runs.
                SSLEngine c = Engines.engine(context(provider, "good.p12"), true, protocol, suite);
                SSLEngine s = Engines.engine(context(new JsseProvider(), leaf + ".p12"), false, protocol, suite);
                // 131072-byte buffers hold a whole flight of handshake records.
                ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
                ByteBuffer toClient = ByteBuffer.allocate(1 << 17);
                c.beginHandshake();
                s.beginHandshake();
                if (leaf.equals("good")) {
                    // With ocsp.enable off, the validators have no status but the stapled one.
                    Engines.handshake(c, s, toServer, toClient);
                    // Only ExtendedSSLSession exposes status responses; exactly one is expected,
                    // the response stapled for the leaf.
                    if (c.getSession() instanceof ExtendedSSLSession) {
                        assertEquals(1, ((ExtendedSSLSession) c.getSession()).getStatusResponses().size());
                    }
                    continue;
                }
                // With the revoked leaf, the client's validation ends the handshake, and the
                // reason must name the revocation.
                SSLException e = assertThrows(SSLException.class, () -> Engines.handshake(c, s, toServer, toClient));
                assertTrue(e.getMessage().contains("Certificate has been revoked"), e.getMessage());
            }
        }
    }

    /**
     * A trust manager of the PKIX type, from builder parameters that take any target and name a
     * store of known certificates, builds the path for the peer's own certificate: the server's
     * leaf is accepted, a self-signed certificate that no anchor issued is refused.
     */
    @Test
    void builderParametersBuildThePathOfThePeersCertificate() throws Exception {
        X509Certificate server = (X509Certificate) TestKeys.load("server.p12").getCertificate("server");
        // Anchors come from the test trust store, and the empty selector accepts any target
        // certificate.
        PKIXBuilderParameters params = new PKIXBuilderParameters(TestKeys.load("truststore.p12"), new X509CertSelector());
        params.setRevocationEnabled(false);
        // The store holds just the server certificate, so the path for the leaf the peer presents
        // can be built from it.
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(server))));
        CertChainTrustManager tm = new CertChainTrustManager(CertChainTrustManager.VALIDATOR_TYPE_PKIX, params,
                FipsSslContextConfig.create());
        tm.checkServerTrusted(new X509Certificate[] {server}, "ECDHE_RSA");
        X509Certificate other = (X509Certificate) TestKeys.load("other.p12").getCertificate("other");
        // A self-signed certificate that chains to no anchor must fail path building.
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] {other}, "ECDHE_RSA"));
    }
}
