/*
 * Computes per-record HMACs. start resets the Mac and feeds a 13-byte header of sequence number,
 * content type, version and length. The write methods add the fragment, and append or verify
 * finish the MAC and advance the sequence number. doFinal finishes a plain HMAC, such as the
 * Finished one, without touching the sequence number, and flush hands the Mac to
 * SensitiveDataCleaner.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The HMAC of TLS 1.0 to 1.2 records, truncated to 10 bytes when the truncated_hmac extension was
 * negotiated (RFC 6066), and the plain HMAC of the TLS 1.3 Finished message.
 */
public final class RecordMac implements RecordDigest {
    /**
     * Length of a truncated HMAC.
     */
    static final int TRUNCATED_LENGTH = 10;

    private final Mac mac;
    private final ProtocolVersion protocolVersion;
    private final boolean truncated;
    /**
     * This buffer is reused for every record; 8+1+2+2 = 13 bytes fills it exactly.
     */
    private final ByteBuffer header = ByteBuffer.allocate(13);
    /**
     * The sequence number starts at zero and rises by one per finished record. Both ends must
     * therefore finish the same records in the same order for their MACs to match.
     */
    private long sequenceNumber;

    /**
     * @param suite the cipher suite, which names the HMAC.
     * @param macKey the MAC secret.
     * @param provider the provider of the HMAC.
     * @param protocolVersion the version written into each record MAC; null means TLS 1.2.
     * @param truncatedHmac true if the truncated_hmac extension was negotiated.
     */
    public RecordMac(CipherSuite suite, SecretKey macKey, Provider provider, ProtocolVersion protocolVersion,
                     boolean truncatedHmac) throws NoSuchAlgorithmException, InvalidKeyException {
        mac = Mac.getInstance(suite.getHmacName(), provider);
        mac.init(macKey);
        // Only the version's wire code goes into each MAC header.
        this.protocolVersion = (protocolVersion == null) ? ProtocolVersion.TLS_1_2 : protocolVersion;
        this.truncated = truncatedHmac;
    }

    /**
     * @return the hash's internal block size: 128 for SHA-384 and SHA-512, else 64.
     */
    @Override
    public int getBlockLength() {
        // The block size is inferred from the output size: SHA-256 (32 bytes) gives 64, SHA-384
        // (48) gives 128, and SHA-1 (20) gives 64.
        return mac.getMacLength() > 32 ? 128 : 64;
    }

    /**
     * @return the length of the MAC a record carries.
     */
    @Override
    public int getMacLength() {
        // With truncation, for example, a 20-byte HMAC-SHA1 output is carried as its first 10
        // bytes.
        return truncated ? TRUNCATED_LENGTH : mac.getMacLength();
    }

    /**
     * Starts the MAC of a record from a clean HMAC (anything written after the last record's MAC,
     * such as filler, is discarded): sequence number, content type, version and length.
     *
     * @param contentType the record's content type.
     * @param length the length of the record's data.
     */
    @Override
    public void start(int contentType, int length) {
        mac.reset();
        header.clear();
        header.putLong(sequenceNumber);
        header.put((byte) contentType);
        header.putShort((short) protocolVersion.getCode());
        // Only the low 16 bits of the length are written.
        header.putShort((short) length);
        // Only the 13 bytes put so far are fed, not the whole backing array.
        mac.update(header.array(), 0, header.position());
    }

    @Override
    public void write(ByteBuffer data) {
        mac.update(data);
    }

    @Override
    public void write(byte[] data, int off, int len) {
        mac.update(data, off, len);
    }

    @Override
    public void write(byte[] data, int length) {
        mac.update(data, 0, length);
    }

    /**
     * Finishes the record MAC and puts it into the buffer.
     */
    @Override
    public void append(ByteBuffer data) {
        byte[] result = finish();
        // Only getMacLength bytes are written, so a truncated MAC appends the first 10 bytes of
        // the full result.
        data.put(result, 0, getMacLength());
    }

    /**
     * Finishes the record MAC and compares it with the one the record carries at the offset.
     *
     * @throws AlertException bad_record_mac if they differ.
     */
    @Override
    public void verify(byte[] data, int offset) {
        byte[] result = finish();
        // Compares getMacLength bytes, so a truncated record MAC is checked against the first 10
        // bytes of the result.
        if (!ByteUtil.constantTimeRangeEquals(result, 0, getMacLength(), data, offset, getMacLength())) {
            throw new AlertException("Record MAC verification failed", AlertDescription.BAD_RECORD_MAC);
        }
    }

    /**
     * Finishes a plain HMAC into the array.
     */
    public void doFinal(byte[] out, int off) {
        // Unlike finish, this leaves the sequence number unchanged.
        byte[] result = mac.doFinal();
        System.arraycopy(result, 0, out, off, getMacLength());
    }

    private byte[] finish() {
        // The increment comes before doFinal, so append and verify each use up one sequence
        // number, even when verification then fails.
        sequenceNumber++;
        return mac.doFinal();
    }

    @Override
    public void prepend(ByteBuffer buf) {
        // RecordMac takes only sequential input, so prepend and writeAt throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeAt(int offset, ByteBuffer data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void flush() {
        SensitiveDataCleaner.clear(mac);
    }
}
