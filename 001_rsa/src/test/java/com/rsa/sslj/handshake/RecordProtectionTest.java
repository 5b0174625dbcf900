/*
 * Builds a matching write state and read state for one connection side from fixed keys, seals
 * plaintext into one record with RecordWriter, and opens it with RecordReader to check the bytes
 * and content type come back. Other tests feed hand-built records to RecordReader and to a server
 * SSLEngine to check alert codes and alert reassembly. The last two tests drive Tls13KeySchedule
 * through a HandshakeContext whose listener, a ServerHandshakeState, receives the derived keys and
 * IVs, and compare them with fixed expected values or between the two sides.
 */
package com.rsa.sslj.handshake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.JsseProvider;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Record protection through RecordWriter/RecordReader and the record crypters, and the TLS 1.3
 * key schedule.
 */
class RecordProtectionTest {
    /**
     * One JCE provider supplies every cipher, MAC and crypter built here.
     */
    private static final Provider PROVIDER = new JsafeJCE();

    /**
     * Spaces are stripped so long hex strings may be written in groups.
     */
    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    /**
     * Key, IV or salt, and MAC key use different fill bytes (1, 2, 3), so mixing two of them up
     * changes the records.
     */
    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /** A write state and the matching read state of one side of a connection. */
    private static Map.Entry<RecordEncrypter, RecordDecrypter> states(String kind) throws Exception {
        // The write and read states get the same key, IV and MAC key, so the read state can open
        // what the write state sealed.
        SecretKey key = new SecretKeySpec(filled(16, 1), "AES");
        if (kind.equals("TLS 1.3 GCM")) {
            CipherSuite suite = CipherSuite.fromName("TLS_AES_128_GCM_SHA256");
            // The 12-byte IV is the whole TLS 1.3 nonce base; the TLS 1.2 GCM states below get
            // only a 4-byte salt.
            byte[] iv = filled(12, 2);
            return Map.entry(CipherHelper.createEncryptor(PROVIDER, suite, key, iv),
                             CipherHelper.createDecryptor(PROVIDER, suite, key, iv));
        }
        if (kind.equals("TLS 1.2 GCM")) {
            CipherSuite suite = CipherSuite.fromName("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
            // Separate Cipher objects for each direction, so the two states never share cipher
            // state.
            Cipher out = Cipher.getInstance(suite.getCipherName(), PROVIDER);
            Cipher in = Cipher.getInstance(suite.getCipherName(), PROVIDER);
            byte[] salt = filled(4, 2);
            return Map.entry(new AeadRecordEncrypter(ProtocolVersion.TLS_1_2, out, key, salt),
                             new AeadRecordDecrypter(ProtocolVersion.TLS_1_2, in, key, salt));
        }
        // "TLS 1.2 CBC", "TLS 1.2 CBC truncated HMAC" or "TLS 1.2 CBC SHA1"
        boolean truncated = kind.endsWith("truncated HMAC");
        CipherSuite suite = CipherSuite.fromName(kind.endsWith("SHA1") ? "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"
                                                                       : "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        Cipher out = Cipher.getInstance(suite.getCipherName(), PROVIDER);
        Cipher in = Cipher.getInstance(suite.getCipherName(), PROVIDER);
        byte[] iv = filled(16, 2);
        // One 32-byte MAC key serves both the SHA-1 and the SHA-256 suites; its algorithm name
        // comes from the suite.
        SecretKey macKey = new SecretKeySpec(filled(32, 3), suite.getHmacName());
        return Map.entry(
                new BlockCipherEncrypter(ProtocolVersion.TLS_1_2, suite, out, key, iv, macKey, truncated, PROVIDER,
                                         new SecureRandom()),
                new BlockCipherDecrypter(ProtocolVersion.TLS_1_2, suite, in, key, iv, macKey, truncated, PROVIDER));
    }

    private static ByteBuffer seal(RecordEncrypter writeState, ContentType type, String text) {
        // Room for the largest output record, so one short text always fits in a single record.
        ByteBuffer out = ByteBuffer.allocate(SSLEngineImpl.MAX_OUTPUT_RECORD_LENGTH);
        new RecordWriter(type, out).write(ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII)), writeState);
        // Flipped so callers read the record from its header at position 0.
        out.flip();
        return out;
    }

    /** Opens one record; returns its plaintext and checks the type the read state reports. */
    private static String open(RecordDecrypter readState, ByteBuffer record, ContentType expectedType) {
        RecordReader reader = new RecordReader(record);
        ByteBuffer plaintext = ByteBuffer.allocate(SSLEngineImpl.MAX_ENCRYPTED_LENGTH);
        reader.process(readState, plaintext);
        // The type comes from the opened payload, not the header, so for TLS 1.3 it is the inner
        // type, not 23.
        assertEquals(expectedType, reader.getPayload().getContentType());
        plaintext.flip();
        return StandardCharsets.US_ASCII.decode(plaintext).toString();
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLS 1.2 GCM", "TLS 1.2 CBC", "TLS 1.2 CBC truncated HMAC", "TLS 1.3 GCM" })
    void protectedRecordsOpenToTheSameBytes(String kind) throws Exception {
        Map.Entry<RecordEncrypter, RecordDecrypter> side = states(kind);
        ByteBuffer handshake = seal(side.getKey(), ContentType.HANDSHAKE, "finished message");
        ByteBuffer appData = seal(side.getKey(), ContentType.APPLICATION_DATA, "hello, peer");

        // TLS 1.3 hides the real type behind application_data; every header says TLS 1.2.
        assertEquals(kind.startsWith("TLS 1.3") ? 23 : 22, handshake.get(0));
        assertEquals(0x0303, handshake.getShort(1));
        // The length field counts everything after the 5-byte header.
        assertEquals(handshake.remaining() - 5, handshake.getShort(3));
        // Nonce, tag, MAC or padding make the sealed record longer than header plus plaintext.
        assertTrue(appData.remaining() > 5 + "hello, peer".length());

        assertEquals("finished message", open(side.getValue(), handshake, ContentType.HANDSHAKE));
        assertEquals("hello, peer", open(side.getValue(), appData, ContentType.APPLICATION_DATA));
    }

    /** Each CBC record's MAC starts clean, whatever the MAC of the record before it was fed. */
    @ParameterizedTest
    @ValueSource(strings = { "TLS 1.2 CBC SHA1", "TLS 1.2 CBC" })
    void cbcRecordsOfEveryLengthOpenInSequence(String kind) throws Exception {
        Map.Entry<RecordEncrypter, RecordDecrypter> side = states(kind);
        // Lengths 1 to 64 cross several 16-byte AES block boundaries, so every padding length
        // comes up; each record is opened right after it is sealed, by the same pair of states.
        for (int length = 1; length <= 64; length++) {
            String text = "x".repeat(length);
            assertEquals(text, open(side.getValue(), seal(side.getKey(), ContentType.APPLICATION_DATA, text),
                                    ContentType.APPLICATION_DATA));
        }
    }

    /** A full TLS 1.3 record opens after data already in the buffer: the limit is on this record. */
    @Test
    void fullRecordOpensIntoAPartlyFilledBuffer() throws Exception {
        Map.Entry<RecordEncrypter, RecordDecrypter> side = states("TLS 1.3 GCM");
        String text = "x".repeat(16375);
        ByteBuffer record = seal(side.getKey(), ContentType.APPLICATION_DATA, text);
        // The buffer has exactly MAX_ENCRYPTED_LENGTH free bytes after the 100 taken up front.
        ByteBuffer plaintext = ByteBuffer.allocate(100 + SSLEngineImpl.MAX_ENCRYPTED_LENGTH);
        plaintext.position(100);

        // process returns the number of plaintext bytes written, starting at the buffer's position
        // of 100.
        assertEquals(16375, new RecordReader(record).process(side.getValue(), plaintext));
        // The flip sets the limit to the end of the new plaintext, and position 100 skips the
        // bytes already there.
        plaintext.flip().position(100);
        assertEquals(text, StandardCharsets.US_ASCII.decode(plaintext).toString());
    }

    @Test
    void truncatedHmacShortensTheRecordMac() throws Exception {
        // 16-byte explicit block + data + MAC + padding: 6 + 32 pads to 48, 6 + 10 pads to 32.
        assertEquals(5 + 16 + 48, seal(states("TLS 1.2 CBC").getKey(), ContentType.APPLICATION_DATA, "hello!").remaining());
        assertEquals(5 + 16 + 32,
                     seal(states("TLS 1.2 CBC truncated HMAC").getKey(), ContentType.APPLICATION_DATA, "hello!").remaining());
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLS 1.2 GCM", "TLS 1.2 CBC", "TLS 1.2 CBC truncated HMAC", "TLS 1.3 GCM" })
    void alteredRecordGivesBadRecordMac(String kind) throws Exception {
        Map.Entry<RecordEncrypter, RecordDecrypter> side = states(kind);
        ByteBuffer record = seal(side.getKey(), ContentType.APPLICATION_DATA, "some application data, 40 bytes long!!");
        // Past the header and the explicit nonce or block: in the ciphertext, away from the padding.
        record.put(22, (byte) (record.get(22) ^ 1));

        AlertException e = assertThrows(AlertException.class,
                                        () -> open(side.getValue(), record, ContentType.APPLICATION_DATA));
        // Code 20 is bad_record_mac, for both AEAD tag failures and CBC MAC failures.
        assertEquals(20, e.getAlertCode());
    }

    @Test
    void unknownContentTypeIsUnexpectedMessageAndLeavesTheSourceAlone() {
        // Content type 99 is unknown; version 3,3, length 0,1, and a one-byte body make 6 bytes.
        ByteBuffer src = ByteBuffer.wrap(new byte[] { 99, 3, 3, 0, 1, 0 });
        RecordReader reader = new RecordReader(src);
        assertEquals(6, reader.getLength());

        AlertException e = assertThrows(AlertException.class,
                                        () -> reader.process(new NullDecrypter(), ByteBuffer.allocate(16704)));
        // Code 10 is unexpected_message.
        assertEquals(10, e.getAlertCode());
        // On failure the source keeps its position, so the caller's bytes are not consumed.
        assertEquals(0, src.position());
    }

    /** Alerts split across records are read whole: user_canceled in 3 bytes, then close_notify's last byte. */
    @Test
    void alertSplitAcrossRecordsIsReadWhole() throws Exception {
        SSLEngine server = Engines.context(new JsseProvider()).createSSLEngine();
        server.setUseClientMode(false);
        ByteBuffer app = ByteBuffer.allocate(SSLEngineImpl.MAX_ENCRYPTED_LENGTH);

        assertEquals(SSLEngineResult.Status.OK,
                     server.unwrap(ByteBuffer.wrap(new byte[] { 21, 3, 3, 0, 3, 1, 90, 1 }), app).getStatus());
        assertEquals(SSLEngineResult.Status.CLOSED,
                     server.unwrap(ByteBuffer.wrap(new byte[] { 21, 3, 3, 0, 1, 0 }), app).getStatus());
        assertTrue(server.isInboundDone());
    }

    // RFC 8448, section 3 (simple 1-RTT handshake): handshake secret and hash(ClientHello..ServerHello).
    private static final byte[] HANDSHAKE_SECRET =
            hex("1dc826e93606aa6fdc0aadc12f741b01046aa6b99f691ed221a9f0ca043fbeac");
    private static final byte[] HELLO_HASH = hex("860c06edc07858ee8e78f0e7428c58edd6b43f2ca3e6e95f02ed063cf0e1cad8");

    /**
     * The listener receives the derived keys and IVs; the AES-128-GCM SHA-256 suite sets the hash
     * and the 16-byte key and 12-byte IV lengths.
     */
    private static HandshakeContext tls13Context(ServerHandshakeState state) {
        HandshakeContext context = new HandshakeContext();
        context.setHandshakeListener(state);
        context.setCipherSuite(CipherSuite.fromName("TLS_AES_128_GCM_SHA256"));
        return context;
    }

    @Test
    void handshakeTrafficKeysMatchRfc8448() throws Exception {
        ServerHandshakeState state = new ServerHandshakeState();
        HandshakeContext context = tls13Context(state);

        // Each derive call returns the traffic secret and also writes that side's write key and IV
        // into the state, which are checked next.
        assertArrayEquals(hex("b6718aec4baa835f692d371ec253a095c1ca29ddc245f6ae7c9eab0384ac8ddc"),
                          Tls13KeySchedule.deriveServerTrafficKeys(context, HANDSHAKE_SECRET, HELLO_HASH, true));
        assertArrayEquals(hex("3fce516009c21727d0f2e4e86ee403bc"), state.getServerWriteKey());
        assertArrayEquals(hex("5d313eb2671276ee13000b30"), state.getServerWriteIv());

        assertArrayEquals(hex("b3eddb126e067f35a780b3abf45e2d8f3b1a950738f52e9600746a0e27a55a21"),
                          Tls13KeySchedule.deriveClientTrafficKeys(context, HANDSHAKE_SECRET, HELLO_HASH, true));
        assertArrayEquals(hex("dbfaa693d1762c5b666af5d950258d01"), state.getClientWriteKey());
        assertArrayEquals(hex("5bd3c71b836e0b76bb73265f"), state.getClientWriteIv());
    }

    @Test
    void keyUpdateChainsFromTheCurrentTrafficSecretOfEachSide() throws Exception {
        ServerHandshakeState state = new ServerHandshakeState();
        HandshakeContext context = tls13Context(state);
        byte[] secret = hex("b6718aec4baa835f692d371ec253a095c1ca29ddc245f6ae7c9eab0384ac8ddc");
        // Each side gets its own copy, so an update written into one array cannot change the other
        // side's secret.
        state.setCurrentServerTrafficSecret(secret.clone());
        state.setCurrentClientTrafficSecret(secret.clone());

        // Each update reads that side's current secret from the state, replaces it with the next
        // one and derives a new key and IV from it.
        Tls13KeySchedule.updateServerTrafficKeys(context);
        Tls13KeySchedule.updateClientTrafficKeys(context);

        // Both sides start from the same secret, so they must reach the same next keys.
        assertArrayEquals(state.getCurrentServerTrafficSecret(), state.getCurrentClientTrafficSecret());
        assertArrayEquals(state.getServerWriteKey(), state.getClientWriteKey());
        assertArrayEquals(state.getServerWriteIv(), state.getClientWriteIv());
        // 16-byte key and 12-byte IV, as AES-128-GCM needs.
        assertEquals(16, state.getClientWriteKey().length);
        assertEquals(12, state.getClientWriteIv().length);
    }
}
