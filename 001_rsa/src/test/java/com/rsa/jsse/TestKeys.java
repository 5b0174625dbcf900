/*
 * Builds every key store the tests use by running the JDK's keytool in a temporary directory when
 * the class is first initialised. The stores are then loaded as PKCS12 with the shared password. A
 * JVM started by a test is pointed at the same directory through the testkeys.dir property, so the
 * stores are made once per run. The files and the directory are marked for deletion when the JVM
 * exits.
 */
package com.rsa.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Key stores for the tests, made once per test run with the JDK's keytool (password "changeit"):
 * server.p12 holds "server" (RSA) and "ec" (EC P-256), both for localhost and signed by "Test CA";
 * truststore.p12 holds the CA certificate; other.p12 holds a self-signed "other" with the same names;
 * sni.p12 holds self-signed RSA keys "one" and "two" for one.test and two.test; name.p12 holds a
 * self-signed RSA "name" for the DNS name localhost alone (no address); suiteb.p12 holds
 * "suiteb" (EC P-256, ECDSA with SHA-256) for localhost signed by the EC P-256 "Suite B CA" of
 * suiteb-trust.p12.
 */
public final class TestKeys {

    /**
     * Also passed as store and key password on every keytool call, so the literal there must stay
     * equal to this one.
     */
    public static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Computed during static initialisation, so the first use of TestKeys runs keytool. A failure
     * there surfaces as ExceptionInInitializerError, and later uses of the class fail with
     * NoClassDefFoundError.
     */
    private static final File DIR = make();

    private TestKeys() {
    }

    public static String path(String name) {
        return new File(DIR, name).getPath();
    }

    public static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Each load reads the file again, so every caller gets a fresh KeyStore it may change.
        try (InputStream in = new FileInputStream(path(name))) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    private static File make() {
        if (System.getProperty("testkeys.dir") != null) {
            // A JVM started by a test reuses the key stores of the test's JVM.
            return new File(System.getProperty("testkeys.dir"));
        }
        try {
            File dir = Files.createTempDirectory("testkeys").toFile();
            // Registered before the files; deleteOnExit works in reverse order of registration, so
            // the files go first and the directory is empty when its turn comes.
            dir.deleteOnExit();
            // Given to the server, EC and other certificates; name.p12 gets the DNS name alone.
            String san = "SAN=dns:localhost,ip:127.0.0.1";
            // bc:c marks this certificate as a certificate authority, so chains under it validate.
            keytool(dir, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test CA",
                    "-ext", "bc:c", "-keystore", "ca.p12");
            keytool(dir, "-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.cer");
            keytool(dir, "-importcert", "-noprompt", "-alias", "ca", "-file", "ca.cer", "-keystore", "truststore.p12");
            // Runs for the RSA 2048 and EC 256 keys in turn. Each gets a self-signed key pair and
            // a request the CA signs with the SAN. The CA certificate is added so the reply can be
            // chained, and the reply is imported over the key's certificate. The CA entry is then
            // dropped, so server.p12 keeps just the two key entries, each with a leaf-first chain
            // of two.
            for (String[] key : new String[][] {{"server", "RSA", "2048"}, {"ec", "EC", "256"}}) {
                keytool(dir, "-genkeypair", "-alias", key[0], "-keyalg", key[1], "-keysize", key[2], "-dname", "CN=localhost",
                        "-keystore", "server.p12");
                keytool(dir, "-certreq", "-alias", key[0], "-keystore", "server.p12", "-file", key[0] + ".csr");
                keytool(dir, "-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", key[0] + ".csr",
                        "-outfile", key[0] + ".cer", "-ext", san);
                keytool(dir, "-importcert", "-noprompt", "-alias", "ca", "-file", "ca.cer", "-keystore", "server.p12");
                keytool(dir, "-importcert", "-alias", key[0], "-file", key[0] + ".cer", "-keystore", "server.p12");
                keytool(dir, "-delete", "-alias", "ca", "-keystore", "server.p12");
            }
            keytool(dir, "-genkeypair", "-alias", "other", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                    "-ext", san, "-keystore", "other.p12");
            for (String name : new String[] {"one", "two"}) {
                keytool(dir, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname",
                        "CN=" + name + ".test", "-ext", "SAN=dns:" + name + ".test", "-keystore", "sni.p12");
            }
            keytool(dir, "-genkeypair", "-alias", "name", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-keystore", "name.p12");
            // ecca signs suiteb through -signer. Its certificate is exported into
            // suiteb-trust.p12, and its entry is then removed, so suiteb.p12 holds the suiteb key
            // alone.
            keytool(dir, "-genkeypair", "-alias", "ecca", "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg",
                    "SHA256withECDSA", "-dname", "CN=Suite B CA", "-ext", "bc:c", "-keystore", "suiteb.p12");
            keytool(dir, "-genkeypair", "-alias", "suiteb", "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg",
                    "SHA256withECDSA", "-dname", "CN=localhost", "-ext", san, "-signer", "ecca", "-keystore", "suiteb.p12");
            keytool(dir, "-exportcert", "-alias", "ecca", "-keystore", "suiteb.p12", "-file", "ecca.cer");
            keytool(dir, "-importcert", "-noprompt", "-alias", "ecca", "-file", "ecca.cer", "-keystore", "suiteb-trust.p12");
            keytool(dir, "-delete", "-alias", "ecca", "-keystore", "suiteb.p12");
            // Covers the stores and the intermediate .cer and .csr files.
            for (File f : dir.listFiles()) {
                f.deleteOnExit();
            }
            return dir;
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void keytool(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // keytool is taken from the running JDK, so no separate install is needed.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        command.addAll(Arrays.asList(args));
        // Store type, passwords and a 365-day validity are added to every command.
        command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-validity", "365"));
        // Runs in dir, so the relative file names above resolve there; standard error is merged,
        // so the read below drains both streams.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe; the text
        // goes into the exception on a non-zero exit.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool " + String.join(" ", args) + ": " + out);
        }
    }
}
