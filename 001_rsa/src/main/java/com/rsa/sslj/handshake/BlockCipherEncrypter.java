/*
 * Encrypts TLS records with a block cipher, MAC first and then encryption. encryptRecord MACs the
 * plaintext, then passes one random block, the data, the MAC and the padding through the cipher
 * into dest. Data, MAC and padding together fill whole blocks. Padding comes from a prebuilt table
 * indexed by the number of bytes needed. The cipher is only updated and never finished, so its
 * state carries across records.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteBuffers;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.IvParams;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * TLS record encrypter for block ciphers. Each record starts with a random
 * block.
 */
public class BlockCipherEncrypter extends AbstractRecordEncrypter {
    /**
     * Entry i holds i + 1 bytes all equal to i, so the last pad byte gives the count of pad bytes
     * before it. The 16 entries cover block sizes up to 16.
     */
    private static final byte[][] paddingTable = createPaddingTable();

    public static final int IV_LENGTH = 16;

    public static final int MAX_PADDING_LENGTH = IV_LENGTH * 16;

    private final RecordDigest mac;
    /**
     * Reused for each record to hold the computed MAC before it is encrypted.
     */
    private final ByteBuffer macBuffer;
    private final SecureRandom random;
    private final Cipher cipher;
    /**
     * One block of random bytes, encrypted at the front of each record.
     */
    private final ByteBuffer ivBuffer;

    public BlockCipherEncrypter(ProtocolVersion protocolVersion,
            CipherSuite cipherSuite, Cipher cipher, SecretKey secret,
            byte iv[], SecretKey macKey, boolean truncatedHmac,
            Provider cryptoProv, SecureRandom random)
            throws GeneralSecurityException {

        this.cipher = cipher;
        mac = new RecordMac(cipherSuite, macKey, cryptoProv,
                protocolVersion, truncatedHmac);

        macBuffer = ByteBuffer.allocate(mac.getMacLength());
        this.random = random;
        ivBuffer = ByteBuffer.allocate(cipher.getBlockSize());

        IvParams ivParams = new IvParams(iv);
        this.cipher.init(Cipher.ENCRYPT_MODE, secret, ivParams);

        ivParams.flush();
    }

    @Override
    protected int encryptRecord(ContentType type, ByteBuffer[] recordData,
            int s, int l, TlsRecord dest) throws GeneralSecurityException {
        int recordStart = dest.getBuffer().position();

        int plainTextLength = (int) ByteBuffers.totalRemaining(recordData, s, l);

        mac.start(type.getCode(), plainTextLength);

        ByteBuffers.updateDigest(mac, recordData, s, l);

        // A fresh random block for each record, rewound so update reads all of it; the matching
        // decrypter drops this block.
        random.nextBytes(ivBuffer.array());
        ivBuffer.rewind();
        ByteBuffers.update(cipher, ivBuffer, dest.getBuffer());

        ByteBuffers.updateAll(cipher, recordData, s, l, dest.getBuffer());

        // Rewind before append so the MAC fills the buffer from its start, and again after so
        // update reads the whole MAC.
        macBuffer.rewind();
        mac.append(macBuffer);
        macBuffer.rewind();

        ByteBuffers.update(cipher, macBuffer, dest.getBuffer());

        // Padding is sized on data plus MAC only; the random block is exactly one block, so it
        // does not shift the alignment.
        byte padding[] = selectPadding(plainTextLength + mac.getMacLength());

        ByteBuffers.update(cipher, padding, 0, padding.length, dest.getBuffer());

        assert (dest.getBuffer().position()
                - recordStart == (ivBuffer.capacity() + plainTextLength
                        + mac.getMacLength() + padding.length));

        dest.setContentType(type);

        return dest.getBuffer().position() - recordStart;

    }

    @Override
    public int getOverhead() {
        return 0;
    }

    /**
     * Returns between 1 and blockSize bytes, never 0. For example, block 16 and total 37 give 37 %
     * 16 = 5, so 11 bytes come from entry 10, each with value 10.
     */
    private byte[] selectPadding(int totalLength) {
        int blockSize = cipher.getBlockSize();
        int padBytes = blockSize - (totalLength % blockSize);
        byte[] result = paddingTable[padBytes - 1];
        return result;
    }

    private static byte[][] createPaddingTable() {
        byte[][] result = new byte[IV_LENGTH][];
        for (int i = 0; i < result.length; i++) {
            result[i] = createPadding(i + 1);
        }
        return result;
    }

    private static byte[] createPadding(int paddingLength) {
        byte[] result = new byte[paddingLength];
        Arrays.fill(result, (byte) (paddingLength - 1));
        return result;
    }

    @Override
    public void flush() {
        if (Debug.isVerbose()) {
            Debug.println("Clearing sensitive encrypter data");
        }
        SensitiveDataCleaner.clear(cipher);
        SensitiveDataCleaner.clear(mac);
    }

}
