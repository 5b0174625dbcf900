/*
 * Tests credential selection by CertAliasKeyManager over server.p12. For a TLS 1.2 offer of an
 * ECDSA and an RSA suite, the chosen suite and certificate have to match the peer's signature
 * schemes, curves and accepted issuers. The select helper reads the outcome from a fresh
 * HandshakeContext, whose suite stays null when nothing fits. A second test checks the client
 * alias chosen for each key type name.
 */
package com.rsa.sslj.handshake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.TestKeys;

import java.security.KeyStore;
import java.security.Principal;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class CertAliasKeyManagerTest {

    private static final CipherSuite ECDSA_SUITE = CipherSuite.fromName("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
    private static final CipherSuite RSA_SUITE = CipherSuite.fromName("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");

    private static HandshakeContext select(CertAliasKeyManager km, List<SignatureScheme> schemes, List<NamedCurve> curves,
            Principal[] issuers) {
        HandshakeContext context = new HandshakeContext();
        // Suites are offered ECDSA first, and TLS 1.2 and non-Suite B mode are fixed for every
        // call, so only schemes, curves and issuers vary.
        km.selectCredentials(context, List.of(ECDSA_SUITE, RSA_SUITE), schemes, curves, null,
                ProtocolVersion.TLS_1_2, false, SuiteBMode.NON_SUITEB_MODE, issuers);
        return context;
    }

    @Test
    void selectsTheCredentialThatFitsSuitePeerSchemesCurvesAndCaList() throws Exception {
        KeyStore ks = TestKeys.load("server.p12");
        CertAliasKeyManager km = new CertAliasKeyManager(ks, TestKeys.PASSWORD, FipsSslContextConfig.create());
        List<SignatureScheme> rsa = List.of(SignatureScheme.RSA_SHA256);
        List<SignatureScheme> ecdsa = List.of(SignatureScheme.ECDSA_SHA256);
        List<NamedCurve> p256 = List.of(NamedCurve.P256);

        // The ECDSA suite comes first, but a peer that signs with RSA only gets the RSA key.
        HandshakeContext chosen = select(km, rsa, p256, null);
        assertEquals(RSA_SUITE, chosen.getCipherSuite());
        assertEquals(ks.getCertificate("server"), chosen.getCredential().getCertificate());
        chosen = select(km, ecdsa, p256, null);
        assertEquals(ECDSA_SUITE, chosen.getCipherSuite());
        assertEquals(ks.getCertificate("ec"), chosen.getCredential().getCertificate());

        // The EC key is on P-256, which a peer offering only P-384 cannot use.
        assertNull(select(km, ecdsa, List.of(NamedCurve.P384), null).getCipherSuite());
        // The server certificate was issued by CN=Test CA, so that issuer list allows it, while an
        // unrelated CA name leaves no suite.
        assertEquals(RSA_SUITE, select(km, rsa, p256, new Principal[]{new X500Principal("CN=Test CA")}).getCipherSuite());
        assertNull(select(km, rsa, p256, new Principal[]{new X500Principal("CN=Other CA")}).getCipherSuite());
    }

    @Test
    void answersClientAliasesByTheStandardKeyTypeNames() throws Exception {
        CertAliasKeyManager km = new CertAliasKeyManager(TestKeys.load("server.p12"), TestKeys.PASSWORD,
                FipsSslContextConfig.create());
        // The key type names EC and RSA map to the aliases ec and server.
        assertEquals("ec", km.chooseClientAlias(new String[] {"EC"}, null, null));
        assertEquals("server", km.chooseClientAlias(new String[] {"RSA"}, null, null));
    }
}
