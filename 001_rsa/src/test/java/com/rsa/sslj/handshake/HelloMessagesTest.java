/*
 * Tests the handshake messages by writing each one and parsing it back, then checking fields and
 * extensions. It covers TLS 1.2 and 1.3 ClientHello, including a PSK binder the parsed hello must
 * verify, ServerHello and HelloRetryRequest, the TLS 1.2 PRF against a fixed vector, and TLS 1.2
 * Finished. It also checks the alerts for odd or unsolicited input. One provider instance serves
 * all tests as the crypto source.
 */
package com.rsa.sslj.handshake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Hello messages and their extensions through encode and parse, the TLS 1.2 PRF, and the alerts
 * for what a peer may send that is unknown.
 */
class HelloMessagesTest {
    private static final JsafeJCE JSAFE = new JsafeJCE();
    private static final CipherSuite TLS12_SUITE = CipherSuite.fromName("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
    private static final CipherSuite TLS13_SUITE = CipherSuite.fromName("TLS_AES_128_GCM_SHA256");

    /**
     * Constant fills give each field its own recognisable value, so a swapped field shows after
     * parsing: for example, a random of 1s and a session id of 2s.
     */
    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /** Writes the message and reads it back into the given empty instance. */
    private static <T extends HandshakeMessage> T roundTrip(HandshakeMessage message, T parsed) {
        // The buffer comes from the message itself; after reading, nothing may remain, so the
        // parser has to consume exactly what write produced. The instance passed in is the one
        // returned, now filled.
        ByteBuffer buffer = message.newBuffer();
        message.write(buffer);
        buffer.flip();
        parsed.read(buffer);
        assertFalse(buffer.hasRemaining());
        return parsed;
    }

    private static int code(TlsExtensionType type) {
        return type.getCode();
    }

    @Test
    void tls12ClientHelloSurvivesEncodeAndParse() {
        HandshakeContext hc = new HandshakeContext();
        hc.setHost("localhost");
        // The argument order is versions, random, session id, suites; the two nulls play no part
        // in the checks below.
        ClientHello sent = new ClientHello(List.of(ProtocolVersion.TLS_1_2), filled(32, 1), filled(32, 2),
                List.of(TLS12_SUITE), null, null, hc);

        ClientHello parsed = roundTrip(sent, new ClientHello());

        assertArrayEquals(filled(32, 1), parsed.getRandom());
        assertArrayEquals(filled(32, 2), parsed.getSessionId());
        assertEquals(List.of(TLS12_SUITE), parsed.getCipherSuites());
        SignatureAlgorithmsExtension sigAlgs = (SignatureAlgorithmsExtension)
                parsed.loadExtension(code(TlsExtensionType.SIGNATURE_ALGORITHMS));
        // The client offers exactly the schemes available for TLS 1.2, in the same order.
        assertEquals(Arrays.asList(SignatureScheme.getAvailable(ProtocolVersion.TLS_1_2)),
                Arrays.asList(sigAlgs.getAlgorithms()));
        // An initial handshake carries renegotiation_info with empty data.
        assertEquals(0, ((RenegotiationInfoExtension) parsed.loadExtension(
                code(TlsExtensionType.RENEGOTIATION_INFO))).getData().length);
        // An ECDHE suite brings the curves and point formats.
        assertFalse(((SuiteBGroupsExtension) parsed.loadExtension(code(TlsExtensionType.SUPPORTED_GROUPS)))
                .getCurves().isEmpty());
        assertInstanceOf(EcPointFormatsExtension.class, parsed.loadExtension(code(TlsExtensionType.EC_POINT_FORMATS)));
        // The server name comes from the host set on the context.
        assertTrue(((ServerNameExtension) parsed.loadExtension(code(TlsExtensionType.SERVER_NAME)))
                .hasServerName(new String[] {"localhost"}));
        // With TLS 1.2 alone, no supported_versions extension is sent.
        assertNull(parsed.loadExtension(code(TlsExtensionType.SUPPORTED_VERSIONS)));
    }

    @Test
    void tls13ClientHelloCarriesVersionsAndAVerifiablePskBinder() {
        HandshakeContext hc = new HandshakeContext();
        byte[] psk = filled(32, 7);
        PskCredential credential = new PskCredential("id".getBytes(StandardCharsets.US_ASCII), psk,
                HashAlgorithm.SHA256);
        // Versions are given lowest first, while the extension lists them highest first, as the
        // check below shows.
        Tls13ClientHello sent = new Tls13ClientHello(List.of(ProtocolVersion.TLS_1_2, ProtocolVersion.TLS_1_3),
                filled(32, 3), new byte[0], List.of(TLS13_SUITE, TLS12_SUITE), null, null,
                List.of(credential), JSAFE, hc);

        // Parsed as a plain ClientHello and then wrapped, as the server start task does.
        Tls13ClientHello parsed = new Tls13ClientHello(roundTrip(sent, new ClientHello()));

        assertEquals(List.of(TLS13_SUITE, TLS12_SUITE), parsed.getCipherSuites());
        ClientSupportedVersionsExtension versions = (ClientSupportedVersionsExtension)
                parsed.loadExtension(code(TlsExtensionType.SUPPORTED_VERSIONS));
        assertEquals(List.of(ProtocolVersion.TLS_1_3, ProtocolVersion.TLS_1_2), versions.getVersions());
        assertInstanceOf(PskKeyExchangeModesExtension.class,
                parsed.loadExtension(code(TlsExtensionType.PSK_KEY_EXCHANGE_MODES)));
        ClientPreSharedKeyExtension offered = (ClientPreSharedKeyExtension)
                parsed.loadExtension(code(TlsExtensionType.PRE_SHARED_KEY));
        assertArrayEquals(credential.getIdentity(), offered.getIdentities().get(0));
        assertArrayEquals(new byte[4], offered.getObfuscatedAges().get(0));
        byte[] binder = offered.getBinders().get(0);
        // The server recomputes the binder over the received hello up to the binders.
        assertTrue(offered.verifyBinder(JSAFE, binder, HashAlgorithm.SHA256, psk, parsed.getClientHelloForBinder()));
        // The same binder must fail against a different key of 8s.
        assertFalse(offered.verifyBinder(JSAFE, binder, HashAlgorithm.SHA256, filled(32, 8),
                parsed.getClientHelloForBinder()));
    }

    @Test
    void tls12ServerHelloSurvivesEncodeAndParse() {
        // Here the session id (4s) comes before the suite and the random (5s) comes last, unlike
        // the ClientHello argument order.
        ServerHello sent = new ServerHello(ProtocolVersion.TLS_1_2.getCode(), filled(32, 4),
                TLS12_SUITE.getIdBytes(), List.of(new RenegotiationInfoExtension(new byte[0]),
                        new ExtendedMasterSecretExtension(), new EcPointFormatsExtension()), filled(32, 5));

        ServerHello parsed = roundTrip(sent, new ServerHello());

        assertEquals(ProtocolVersion.TLS_1_2.getCode(), parsed.getProtocolVersion());
        assertArrayEquals(filled(32, 5), parsed.getRandom());
        assertArrayEquals(filled(32, 4), parsed.getSessionId());
        assertArrayEquals(TLS12_SUITE.getIdBytes(), parsed.getCipherSuite());
        assertInstanceOf(ExtendedMasterSecretExtension.class,
                parsed.loadExtension(code(TlsExtensionType.EXTENDED_MASTER_SECRET)));
        assertInstanceOf(RenegotiationInfoExtension.class,
                parsed.loadExtension(code(TlsExtensionType.RENEGOTIATION_INFO)));
        assertInstanceOf(EcPointFormatsExtension.class, parsed.loadExtension(code(TlsExtensionType.EC_POINT_FORMATS)));
    }

    @Test
    void tls13ServerHelloAndHelloRetryRequestSurviveEncodeAndParse() {
        byte[] share = filled(65, 4);
        // 65 bytes is the length of an uncompressed P-256 point; these bytes are not a real point,
        // and the round trip does not check that.
        ServerHello sent = new ServerHello(ProtocolVersion.TLS_1_3.getCode(), new byte[0],
                TLS13_SUITE.getIdBytes(), List.of(new SupportedVersionsExtension(ProtocolVersion.TLS_1_3),
                        new ServerKeyShareExtension(new KeyShareEntry(NamedGroup.SECP256R1, share))), filled(32, 6));

        ServerHello parsed = roundTrip(sent, new ServerHello());

        assertEquals(ProtocolVersion.TLS_1_3.getCode(), parsed.getProtocolVersion());
        List<TlsExtension> extensions = parsed.getExtensionList();
        // Exactly the two extensions come back, in the order given.
        assertEquals(2, extensions.size());
        assertEquals(ProtocolVersion.TLS_1_3, ((SupportedVersionsExtension) extensions.get(0)).getSelectedVersion());
        KeyShareEntry entry = ((ServerKeyShareExtension) extensions.get(1)).getServerShare();
        assertEquals(NamedGroup.SECP256R1, entry.getGroup());
        assertArrayEquals(share, entry.getKeyExchange());

        // No random is passed; the encoded random is the fixed HelloRetryRequest value, which is
        // how a peer tells the two messages apart.
        HelloRetryRequest hrr = new HelloRetryRequest(ProtocolVersion.TLS_1_3.getCode(), new byte[0],
                TLS13_SUITE.getIdBytes(), List.of(new NamedGroupKeyShareExtension(NamedGroup.SECP384R1),
                        new CookieExtension(filled(5, 9))));
        // A HelloRetryRequest is read with the ServerHello parser, since both share one wire
        // format.
        ServerHello received = roundTrip(hrr, new ServerHello());
        assertArrayEquals(HelloRetryRequest.getHelloRetryRandom(), received.getRandom());
        // Its extensions are read again through a HelloRetryRequest, whose key_share holds only a
        // named group rather than a full share.
        HelloRetryRequest retry = new HelloRetryRequest();
        retry.setExtensionData(received.getExtensionData());
        assertEquals(NamedGroup.SECP384R1, ((NamedGroupKeyShareExtension)
                retry.loadExtension(code(TlsExtensionType.KEY_SHARE))).getNamedGroup());
        assertArrayEquals(filled(5, 9), ((CookieExtension) retry.loadExtension(code(TlsExtensionType.COOKIE))).getCookie());
    }

    @Test
    void tls12PrfGivesThePublishedVector() {
        // The TLS 1.2 PRF (SHA-256) vector posted to the IETF TLS working group list.
        HexFormat hex = HexFormat.of();
        // The arguments are secret, label, seed and a length of 100 bytes, so the expected value
        // is 200 hex digits.
        byte[] output = KeyDerivation.prf(hex.parseHex("9bbe436ba940f017b17652849a71db35"), "test label",
                hex.parseHex("a0ba9f936cda311827a6f796ffd5198c"), 100, JSAFE, null);
        assertEquals("e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a"
                + "6b301791e90d35c9c9a46b4e14baf9af0fa022f7077def17abfd3797c0564bab"
                + "4fbc91666e9def9b97fce34f796789baa48082d122ee42c5a72e5a5110fff701"
                + "87347b66", hex.formatHex(output));
    }

    @Test
    void tls12FinishedVerifiesOnlyTheSameSideAndTranscript() {
        byte[] master = filled(48, 1);
        byte[] transcript = filled(100, 2);
        // The first argument picks the side (false here), followed by transcript, master secret,
        // provider, the TLS 1.2 version code 0x0303 and the hash.
        Finished sent = new Finished(false, transcript, master, JSAFE, 0x0303, HashAlgorithm.SHA256);
        Finished parsed = roundTrip(sent, new Finished(JSAFE));

        // TLS 1.2 verify_data is 12 bytes long.
        assertEquals(12, parsed.getVerifyData().length);
        assertTrue(parsed.verify(false, transcript, master, 0x0303, HashAlgorithm.SHA256));
        // Flipping the side or changing the transcript must make verification fail.
        assertFalse(parsed.verify(true, transcript, master, 0x0303, HashAlgorithm.SHA256));
        assertFalse(parsed.verify(false, filled(100, 3), master, 0x0303, HashAlgorithm.SHA256));
    }

    @Test
    void receivedSignatureAlgorithmsParse() {
        SignatureAlgorithmsExtension received = new SignatureAlgorithmsExtension();
        // list length 6, then ecdsa_secp256r1_sha256, rsa_pss_rsae_sha256 and an unknown code
        received.decode(new byte[] {0, 6, 4, 3, 8, 4, 0x7f, 0x7f});
        // The unknown code is dropped from the list rather than rejected.
        assertEquals(List.of(SignatureScheme.ECDSA_SHA256, SignatureScheme.RSA_PSS_RSAE_SHA256),
                Arrays.asList(received.getAlgorithms()));

        // A list length of 1 cannot hold whole two-byte schemes, so the odd length gives
        // decode_error.
        AlertException odd = assertThrows(AlertException.class, () -> received.decode(new byte[] {0, 1, 4}));
        assertEquals(AlertDescription.DECODE_ERROR, odd.getAlertCode());
    }

    @Test
    void unknownExtensionsAndSuitesGiveAlerts() {
        // A ServerHello extension the client never sent: unsupported_extension.
        ServerHello withUnknown = parseServerHello(TLS12_SUITE.getIdBytes(), new byte[] {0, 4, 0x12, 0x34, 0, 0});
        // The block above has length 4 and holds one extension of type 0x1234 with no data; this
        // context lists only renegotiation_info as sent.
        HandshakeContext hc = new HandshakeContext();
        hc.addEntry(new RenegotiationInfoExtension(new byte[0]));
        AlertException unsolicited = assertThrows(AlertException.class,
                () -> ExtensionFactory.checkServerHelloExtensions(hc, withUnknown));
        assertEquals(AlertDescription.UNSUPPORTED_EXTENSION, unsolicited.getAlertCode());

        // An unknown suite in a ServerHello parses, and the client rejects it with illegal_parameter.
        ServerHello unknownSuite = parseServerHello(new byte[] {0x13, 0x7f}, new byte[0]);
        // 0x137f is no known suite. The record layer and engine state are null because the alert
        // is raised before either is used.
        hc.setEnabledVersions(List.of(ProtocolVersion.TLS_1_2));
        AlertException noSuite = assertThrows(AlertException.class,
                () -> new RecvServerHelloTask(unknownSuite).execute(hc, null, null));
        assertEquals(AlertDescription.ILLEGAL_PARAMETER, noSuite.getAlertCode());

        // A CertificateRequest extension with no class (oid_filters) is skipped.
        byte[] request = {0x0d, 0, 0, 17, 0, 0, 14, 0, 0x0d, 0, 4, 0, 2, 4, 3, 0, 0x30, 0, 2, 0, 0};
        // request is handshake type 0x0d with body length 17: an empty context, then 14 bytes of
        // extensions. These are signature_algorithms (0x000d, 4 bytes, one scheme 4,3) and type
        // 0x0030 with 2 bytes of data.
        CertificateRequest certificateRequest = new CertificateRequest();
        certificateRequest.read(ByteBuffer.wrap(request));
        assertEquals(List.of(SignatureScheme.ECDSA_SHA256), certificateRequest.getSignatureAlgorithms());
        // Of the two extensions, only signature_algorithms is kept.
        assertEquals(1, certificateRequest.getExtensions().size());
    }

    /** Parses a TLS 1.2 ServerHello with an empty session id and the given extension block. */
    private static ServerHello parseServerHello(byte[] suite, byte[] extensionBlock) {
        // The 42 bytes are the 4-byte header plus version 2, random 32, session id length 1, suite
        // 2 and compression 1. The body is those minus the header (38) plus the block. The suite
        // must be two bytes for these lengths to hold, and an empty block leaves out the
        // extensions field entirely.
        ByteBuffer buffer = ByteBuffer.allocate(42 + extensionBlock.length);
        buffer.put((byte) 2).put((byte) 0).putShort((short) (38 + extensionBlock.length));
        // 0x0303 is TLS 1.2; the zero after the random is an empty session id and the zero after
        // the suite is null compression.
        buffer.putShort((short) 0x0303).put(filled(32, 1)).put((byte) 0).put(suite).put((byte) 0);
        buffer.put(extensionBlock).flip();
        ServerHello hello = new ServerHello();
        hello.read(buffer);
        return hello;
    }

    /** A finite-field key share is as long as the group's prime, however small its value. */
    @Test
    void finiteFieldKeyShareIsPaddedToThePrimeSize() {
        // The public value is the single byte 4. For the 2048-bit group it is left-padded with
        // zeros to 256 bytes, so only the last byte is 4.
        KeyShareEntry entry = new KeyShareEntry(NamedGroup.FFDHE2048,
                DhKeyAgreement.createPublicKeyForGroup(new byte[] {4}, NamedGroup.FFDHE2048, JSAFE));
        assertEquals(256, entry.getKeyExchange().length);
        assertEquals(4, entry.getKeyExchange()[255]);
    }
}
