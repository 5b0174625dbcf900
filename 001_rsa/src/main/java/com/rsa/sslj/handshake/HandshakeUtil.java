package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.GrowableBuffer;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;
import com.rsa.jsse.engine.util.SuiteBChecks;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the handshake tasks.
 */
public final class HandshakeUtil {
    // Do not allow instance creation
    private HandshakeUtil() { 
    }

    /**
     * Sends the specified handshake message.
     */
    public static void sendHandshake(HandshakeMessage mess,
            HandshakeContext hc, RecordLayer recordLayer) {
        // Fetch a buffer to build the record in
        ByteBuffer record = mess.newBuffer();
        mess.write(record);
        // After the flip the body occupies position 0 to limit.
        record.flip();

        // HelloRequest and KeyUpdate are not part of the handshake hash; every other message is
        // appended to the transcript before it is queued.
        if (!(mess.getHandshakeTypeValue() == HandshakeType.HELLO_REQUEST.
                    getCode()
                || mess.getHandshakeTypeValue() == HandshakeType.KEY_UPDATE.
                    getCode())) {
            updateTranscript(hc, record, 0);
        }

        // updateTranscript put the position back to 0, so the whole record is queued.
        recordLayer.queueHandshakeRecord(ContentType.HANDSHAKE.
                getCode(), record);

        // With packet logging on, this leaves the buffer's position at its limit.
        logPacket(record);

        mess.logMessage(false);
    }

    /**
     * Updates the transcript for cert verification and Finished generation.
     */
    public static void updateTranscript(HandshakeContext hc,
            ByteBuffer record, int start) {
        // Update the transcript with the contents of the new record
        if (hc.getTranscript() == null) {
            hc.setTranscript(new GrowableBuffer());
        }
        // Appends everything from start to limit, then restores the position to start so the
        // caller can read the buffer again.
        record.position(start);
        hc.getTranscript().append(record);
        record.position(start);
    }

    /**
     * Log a packet dump for the specified buffer.
     *
     * @param pkt the record/packet to be logged.
     */
    public static void logPacket(ByteBuffer pkt) {
        if (Debug.isPacket()) {
            pkt.rewind();

            // Copies from 0 to limit, whatever the position was before.
            byte[] pkt_bytes = new byte[pkt.limit()];
            pkt.get(pkt_bytes);

            Debug.println("Record sent (" + pkt_bytes.length + ")",
                    pkt_bytes, true);
        }
    }
    
    public static JsafeJCE getJceProvider(SSLContextImpl config) {
        return config.getConfig().jceProvider;
    }

    /**
     * Never returns normally.
     */
    public static void throwUnexpectedMessage(int handShakeTypeValue) {
        throw new AlertException("Unexpected message " +
handShakeTypeValue, AlertDescription.UNEXPECTED_MESSAGE);
    }

    public static byte[] computeTranscriptHash(HandshakeContext hc,
            SSLContextImpl config) {

        byte[] transcriptHash;
            // Requires the transcript and cipher suite to be set. Each call copies and hashes the
            // whole transcript with the suite's hash.
            byte[] transcriptContents = hc.getTranscript().toByteArray();
            Digest tempDigest = new Digest(getJceProvider(config),
                    hc.getCipherSuite().getHashName());
                tempDigest.update(transcriptContents);
            transcriptHash = tempDigest.digest();

        if (Debug.isVerbose()) {
            Debug.println("transcriptHash", transcriptHash, true);
        }

        return transcriptHash;
    }
    /**
     * True when the negotiated version uses the TLS 1.2 PRF and the suite's hash is at least
     * SHA-256, so that hash is the PRF hash. Otherwise the callers pass null and the PRF uses
     * its default (SHA-256).
     */
    public static boolean usesStrongHash(HandshakeContext hc) {
        return hc.getNegotiatedVersionCode() >= ProtocolVersion.TLS_1_2.getCode()
                && hc.getCipherSuite().getHashLength() >= 32;
    }

    /**
     * The hash of the PRF, handed to Finished.
     */
    public static HashAlgorithm getHashAlgorithm(HandshakeContext hc) {
        return usesStrongHash(hc) ? hc.getCipherSuite().getHashAlgorithm() : HashAlgorithm.SHA256;
    }

    /**
     * Derives the key block of RFC 5246 section 6.3 from the master secret and both randoms into
     * the MAC key, write key and IV slots of the state. AEAD suites have no MAC key.
     */
    public static void deriveKeys(HandshakeState state, HandshakeContext hc,
            SSLContextImpl config) {
        CipherSuite suite = hc.getCipherSuite();
        int macLength = suite.isAead() ? 0 : suite.getHashLength();
        int keyLength = suite.getBulkKeySize();
        int ivLength = suite.getIvLength();

        byte[] keyBlock = KeyDerivation.prf(state.getMasterSecret(), "key expansion",
                ByteUtil.concat(hc.getServerRandom(), hc.getClientRandom()),
                2 * (macLength + keyLength + ivLength), getJceProvider(config),
                getHashAlgorithm(hc).getName());
        int offset = 0;
        if (macLength > 0) {
            state.setClientMacKey(new SecretKeySpec(keyBlock, offset, macLength, suite.getHmacName()));
            state.setServerMacKey(new SecretKeySpec(keyBlock, offset + macLength, macLength,
                    suite.getHmacName()));
        } else {
            state.setClientMacKey(null);
            state.setServerMacKey(null);
        }
        offset += 2 * macLength;
        state.setClientWriteKey(new SecretKeySpec(keyBlock, offset, keyLength, suite.getCipherBaseName()));
        state.setServerWriteKey(new SecretKeySpec(keyBlock, offset + keyLength, keyLength,
                suite.getCipherBaseName()));
        offset += 2 * keyLength;
        state.setClientIv(Arrays.copyOfRange(keyBlock, offset, offset + ivLength));
        state.setServerIv(Arrays.copyOfRange(keyBlock, offset + ivLength, offset + 2 * ivLength));
        SensitiveDataCleaner.clear(keyBlock);
    }

    /**
     * Queues a ChangeCipherSpec record.
     */
    static void queueChangeCipherSpec(RecordLayer recordLayer) {
        ChangeCipherSpecMessage message = new ChangeCipherSpecMessage();
        ByteBuffer record = ByteBuffer.allocate(message.getBodyLength());
        message.write(record);
        record.flip();
        recordLayer.queueHandshakeRecord(ContentType.CHANGE_CIPHER_SPEC.getCode(), record);
        message.logMessage(false);
    }

    /**
     * Queues a ChangeCipherSpec record, then switches the write side to the state's own keys:
     * the server's on the server, the client's on the client.
     */
    public static void sendChangeCipherSpec(HandshakeState state,
            HandshakeContext hc, RecordLayer recordLayer) {
        queueChangeCipherSpec(recordLayer);
        if (state.isServer()) {
            recordLayer.setWriteCipher(hc.getCipherSuite(), state.getServerWriteKey(),
                    state.getServerIv(), state.getServerMacKey(), state.getTruncatedHmac() != null);
        } else {
            recordLayer.setWriteCipher(hc.getCipherSuite(), state.getClientWriteKey(),
                    state.getClientIv(), state.getClientMacKey(), state.getTruncatedHmac() != null);
        }
    }

    /**
     * Strips the leading zero bytes of a Diffie-Hellman shared secret (RFC 5246 section
     * 8.1.2) held as the state's premaster secret.
     */
    public static void advanceHandshakeSecret(HandshakeState state) {
        byte[] secret = state.getHandshakeSecret();
        int start = 0;
        while (start < secret.length - 1 && secret[start] == 0) {
            start++;
        }
        if (start > 0) {
            state.setHandshakeSecret(Arrays.copyOfRange(secret, start, secret.length));
            SensitiveDataCleaner.clear(secret);
        }
    }

    /**
     * Sets the state's Suite B flag from the context's Suite B mode.
     */
    public static void applySuiteBMode(HandshakeState state, HandshakeContext hc) {
        state.setSuiteB(SuiteBChecks.isSuiteBEnabled(hc.getSuiteBMode()));
    }
}
