package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.GrowableBuffer;

import java.nio.ByteBuffer;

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
        mess.writeBody(record);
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
}
