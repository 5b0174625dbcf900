/*
 * Decrypts and checks TLS block-cipher records in which each record begins with a random block,
 * followed by data, MAC and padding. decryptRecord checks the ciphertext length, decrypts the
 * first block and drops it, and decrypts the rest into plainText. It then reads the pad length
 * from the last byte, checks the padding, and verifies the MAC over the data before any padding
 * error is reported. Padding checks and MAC input are topped up with filler work from
 * paddingPattern, so good and bad padding do similar amounts of work. The cipher is only updated,
 * never finished, so its state carries from one record to the next.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteBuffers;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.IvParams;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * TLS record decrypter for block ciphers.
 */
public final class BlockCipherDecrypter extends AbstractRecordDecrypter {

    private final Cipher cipher;
    private final RecordDigest mac;

    /**
     * 256 filler bytes, where pattern[i] = (i + 13) % 256. Only index 242 holds 255, so a 255-byte
     * match against 255 over this array always fails.
     */
    private static final byte paddingPattern[] = createPaddingPattern();

    private static final byte[] createPaddingPattern() {
        byte pattern[] = new byte[256];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = (byte) ((i + 13) % 256);
        }
        return pattern;
    }

    private static final int RECORD_HEADER_LENGTH = 5;

    private static final int SEQUENCE_LENGTH = 8;

    // extra bytes counted per MAC computation when estimating digest blocks
    private static final int DIGEST_TRAILER_LENGTH = 9;

    private static final int HEADER_PLUS_SEQUENCE_LENGTH = RECORD_HEADER_LENGTH
            + SEQUENCE_LENGTH;

    /**
     * Receives the decrypted first block of each record, which is then discarded.
     */
    private final byte blockBuffer[];

    public BlockCipherDecrypter(ProtocolVersion protocolVersion,
            CipherSuite cipherSuite, Cipher cipher, SecretKey secret, byte iv[],
            SecretKey macKey, boolean truncatedHmac, Provider cryptoProv)
            throws GeneralSecurityException {

        this.cipher = cipher;

        mac = new RecordMac(cipherSuite, macKey, cryptoProv,
                protocolVersion, truncatedHmac);

        blockBuffer = new byte[this.cipher.getBlockSize()];

        IvParams ivParams = new IvParams(iv);
        this.cipher.init(Cipher.DECRYPT_MODE, secret, ivParams);

        ivParams.flush();

    }

    @Override
    protected int decryptRecord(TlsRecord fragment, ByteBuffer plainText)
            throws GeneralSecurityException {
        int cipherBlockSize = cipher.getBlockSize();

        int macCapacity = mac.getMacLength();

        int macBlockSize = mac.getBlockLength();

        // Smallest ciphertext is the random block plus max(block size, MAC length + 1 length
        // byte). For example, block 16 and MAC 20 give max(16, 21) + 16 = 37, which with the
        // multiple-of-16 rule means at least 48 bytes.
        int minLength = Math.max(cipherBlockSize, macCapacity + 1);
        assert (minLength > 0);
        minLength += cipherBlockSize;

        // 20: bad_record_mac alert
        if (!fragment.getBuffer().hasRemaining() || fragment.getBuffer().remaining() < minLength) {
            throw new AlertException(
                    "Record ciphertext length is less than required minimum.",
                    AlertDescription.BAD_RECORD_MAC);
        }
        if (fragment.getBuffer().remaining() % cipherBlockSize != 0) {
            throw new AlertException(
                    "Record ciphertext length is not a multiple of the block size.",
                    AlertDescription.BAD_RECORD_MAC);
        }

        // The leading random block is decrypted on its own into blockBuffer and skipped, so
        // plainText gets only data, MAC and padding.
        int cipherBlockRead = cipher.update(fragment.getBuffer().array(),
                fragment.getBuffer().arrayOffset() + fragment.getBuffer().position(),
                cipherBlockSize, blockBuffer);
        assert (cipherBlockRead == cipherBlockSize);

        fragment.getBuffer().position(fragment.getBuffer().position() + cipherBlockSize);

        // From here minLength covers only what follows the dropped block.
        minLength -= cipherBlockSize;

        int plaintextStart = plainText.position();

        ByteBuffers.update(cipher, fragment.getBuffer(), plainText);

        int decryptedDataLength = plainText.position() - plaintextStart;

        if (decryptedDataLength < minLength || decryptedDataLength
                % cipherBlockSize != 0) {
            throw new AlertException(
                    "Record plaintext length is smaller than required minimum.",
                    AlertDescription.BAD_RECORD_MAC);
        }

        int padLength = readPadLength(plainText);

        boolean badPadding = false;
        // The pad bytes, the length byte and the MAC must fit in the decrypted data. If they do
        // not, the padding is marked bad after a full 255-byte pass over paddingPattern, which
        // always fails.
        if (padLength + macCapacity + 1 > decryptedDataLength) {

            badPadding = !allPaddingMatch(paddingPattern, 0, 255);

        } else {

            // Compares the padLength bytes just before the final length byte with padLength
            // itself; a padLength of 0 checks nothing and passes.
            int paddingMismatches = allPaddingMatch(plainText.array(),
                    (plainText.arrayOffset() + plainText.position()) - 1
                            - padLength, padLength) ? 0 : 1;

            // result is ignored; the call only evens out the work done on both paths
            allPaddingMatch(paddingPattern, 0, 256 - padLength - 1);

            // Both branches run 255 comparisons. For example, padLength 10 checks 10 real bytes
            // here plus 245 filler bytes above.
            badPadding = paddingMismatches > 0;
        }

        int applicationDataSize;
        // With bad padding nothing is stripped as padding; the last macCapacity bytes are treated
        // as the MAC so MAC work still happens.
        if (badPadding) {
            applicationDataSize = decryptedDataLength - macCapacity;
        } else {

            applicationDataSize = decryptedDataLength
                - (padLength + macCapacity + 1);
        }

        mac.start(fragment.getContentType().getCode(), applicationDataSize);

        mac.write(plainText.array(), 
                  plainText.arrayOffset() + plaintextStart, applicationDataSize);

        // Digest block estimates without and with the padding, rounded up. For example, MAC block
        // 64, 100 data bytes and padLength 15 give (13+100+9+63)/64 = 2 against
        // (13+100+9+16+63)/64 = 3.
        int contentNoPadDigestBlocks = (HEADER_PLUS_SEQUENCE_LENGTH
                + applicationDataSize + DIGEST_TRAILER_LENGTH + macBlockSize - 1)
                / macBlockSize;
        int contentAndPadDigestBlocks = (HEADER_PLUS_SEQUENCE_LENGTH
                + applicationDataSize + DIGEST_TRAILER_LENGTH + padLength + 1
                + macBlockSize - 1)
                / macBlockSize;

        try {
            // The filler write in finally runs even if verify throws.
            mac.verify(plainText.array(), 
                       plainText.arrayOffset() + plaintextStart + applicationDataSize);
        } finally {
            // When the padding was good but would have spanned more digest blocks, that many
            // blocks of filler go into the MAC. In the example that is 64 bytes; the amount is
            // capped at 256.
            if (!badPadding
                    && contentNoPadDigestBlocks != contentAndPadDigestBlocks) {
                mac.write(paddingPattern, 0, Math
                        .min(Math.abs(contentAndPadDigestBlocks
                                - contentNoPadDigestBlocks)
                                * macBlockSize, paddingPattern.length));

            }
        }

        // Raised only after MAC verification, so if verify throws first, that exception is the one
        // that propagates.
        if (badPadding) {
            throw new AlertException("Bad padding",
                    AlertDescription.BAD_RECORD_MAC);
        }
        // Position ends after the data, leaving MAC and padding past it in the array.
        plainText.position(plaintextStart + applicationDataSize);
        return applicationDataSize;
    }

    /**
     * Last decrypted byte as a value from 0 to 255, read by absolute index so the position does
     * not move.
     */
    private static int readPadLength(final ByteBuffer plainText) {

        return plainText.get(plainText.position() - 1) & 0xFF;
    }

    /**
     * Compares every byte without stopping early; each must equal length itself, and a length of 0
     * returns true.
     */
    private boolean allPaddingMatch(byte[] data, int s, int length) {
        int mismatches = 0;
        for (int i = 0; i < length; i++) {
            if ((data[s + i] & 0xFF) != length) {
                mismatches++;
            }
        }
        return mismatches == 0;
    }

    @Override
    public void flush() {
        if (Debug.isVerbose()) {
            Debug.println("Clearing sensitive decrypter data");
        }
        // Clears MAC and cipher state through SensitiveDataCleaner, after an optional verbose
        // debug line.
        SensitiveDataCleaner.clear(mac);
        SensitiveDataCleaner.clear(cipher);
    }

}
