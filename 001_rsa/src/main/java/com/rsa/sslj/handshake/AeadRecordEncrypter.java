package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteBuffers;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.FlushableSecretKey;
import com.rsa.jsse.engine.util.GcmParams;
import com.rsa.jsse.engine.util.IvParams;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * This RecordEncrypter can perform AEAD encryption operations.
 */
public final class AeadRecordEncrypter extends AbstractRecordEncrypter {
    // Salt length in bytes
    static final int SALT_LENGTH = 4;

    // Sequence header length in bytes
    static final int ADDITIONAL_DATA_LENGTH = 13;

    // Authentication tag length in bytes
    static final int TAG_LENGTH = 16;

    // Encryption Mode
    private static final int ENCRYPT_MODE = Cipher.ENCRYPT_MODE;

    // Explicit IV length in bytes
    private static final int EXPLICIT_NONCE_LENGTH = 8;

    // Length of long in bytes
    private static final int LONG_BYTES = 8;
    
    // GCM IV length
    private static final int GCM_IV_LENGTH = 12;

    // Offset of the explicit nonce in the nonce buffer, after the tag length
    // byte, the additional data length and the salt: 1 + 8 + 4 = 13
    private static final int EXPLICIT_NONCE_OFFSET =
        1 + LONG_BYTES + SALT_LENGTH;

    // Length of the buffer to hold the nonce
    static final int NONCE_BUFFER_LENGTH =
        EXPLICIT_NONCE_OFFSET + EXPLICIT_NONCE_LENGTH;

    private final ProtocolVersion protocolVersion;
    private final Cipher cipher;
    private final SecretKey key;
    private final byte[] salt = new byte[SALT_LENGTH];
    private final ByteBuffer nonceBuffer =
        ByteBuffer.allocate(NONCE_BUFFER_LENGTH);
    private final ByteBuffer additionalData =
        ByteBuffer.allocate(ADDITIONAL_DATA_LENGTH);
    private long sequenceNumber;

    /**
     * Construct a RecordEncrypter for an AEAD cipher.
     *
     * @param protocolVersion
     *        the protocol version the encrypter is to use
     * @param cipher
     *        the cipher for performing the encryption operations
     * @param key
     *        the key for generating the authentication tag
     * @param salt
     *        the initialization vector for the encryption
     */
    public AeadRecordEncrypter(final ProtocolVersion protocolVersion,
                               final Cipher cipher,
                               final SecretKey key,
                               final byte[] salt) {
        if (salt.length != SALT_LENGTH) {
            throw new IllegalArgumentException(
                "Incorrect salt length for AEADEncrypter");
        }
        this.protocolVersion = (protocolVersion == null)
            ? ProtocolVersion.TLS_1_2
            : protocolVersion;
        this.cipher = cipher;
        this.key = copyKey(key);
        System.arraycopy(salt, 0, this.salt, 0, SALT_LENGTH);
        this.sequenceNumber = 0L;
    }

    /**
     * A method for encrypting TLS records. Writes the explicit IV to 'out'.
     * Encrypts the content of 'in' and writes it to 'out'. Computes an
     * authentication tag on the ciphertext and writes it to 'out'.
     *
     * @param cType
     *        content type of data contained by application data bytes, from
     *        ContentType class.
     * @param applicationDataBytes
     *        plaintext to encrypt
     * @param ciphertextFragment
     *        destination buffer for the TLS record
     * @return the number of bytes written to the record -- explicit IV,
     *         ciphertext and tag.
     * @throws GeneralSecurityException
     */
    @Override
    protected int encryptRecord(final ContentType cType,
                                final ByteBuffer[] applicationDataBytes,
                                final int offset,
                                final int length,
                                final TlsRecord ciphertextFragment)
        throws GeneralSecurityException {
        int cipherStart = ciphertextFragment.getBuffer().position();
        // Taken before any work, so every call uses a new number even if it throws. This must stay
        // in step with the peer decrypter, which also starts at 0.
        long seqnum = sequenceNumber++;

        // The cipher is re-initialised for every record, and its parameters then give the IV for
        // this record.
        GcmParams gcmParams =
            new GcmParams(TAG_LENGTH, (long)ADDITIONAL_DATA_LENGTH, salt, true);
        cipher.init(ENCRYPT_MODE, key, gcmParams);
        IvParams explicitIV = new IvParams(
            cipher.getParameters().getParameterSpec(
                IvParameterSpec.class).getIV());

        // The IV overwrites the nonce buffer from offset 0, so it must be at most 21 bytes or put
        // overflows.
        nonceBuffer.rewind();
        nonceBuffer.put(explicitIV.getIV());
        gcmParams.flush();
        explicitIV.flush();

        // Only bytes 13 to 20, the explicit nonce, go into the record. The decrypter rebuilds the
        // first 13 from its own salt.
        nonceBuffer.position(EXPLICIT_NONCE_OFFSET);
        ciphertextFragment.getBuffer().put(nonceBuffer);

        // The additional data carry the plaintext length. The decrypter reaches the same value by
        // subtracting the nonce and the tag from the record.
        int plaintextLength = (int) ByteBuffers.totalRemaining(
            applicationDataBytes,
            offset,
            length);
        fillAdditionalData(additionalData, seqnum, cType.getCode(), plaintextLength);
        additionalData.rewind();

        // The additional data are fed in before the plaintext, matching the decrypter's order.
        ByteBuffers.update(cipher, additionalData, ciphertextFragment.getBuffer());
        ByteBuffers.updateAll(cipher,
                              applicationDataBytes,
                              offset,
                              length,
                              ciphertextFragment.getBuffer());
        ByteBuffers.finish(cipher, ciphertextFragment.getBuffer());
        // Cleared after every record, and the next call re-initialises it.
        SensitiveDataCleaner.clear(cipher);
        ciphertextFragment.setContentType(cType);
        // Counts the explicit nonce, the ciphertext and the tag, because cipherStart was taken
        // before the nonce was written. 100 plaintext bytes give 8 + 100 + 16 = 124.
        return ciphertextFragment.getBuffer().position() - cipherStart;
    }

    @Override
    public int getOverhead() {
        return 0;
    }

    /**
     * Writes the additional data (sequence number, content type, protocol
     * version and length) into the given buffer.
     *
     * @param buffer
     *        the destination buffer
     * @param seqnum
     *        the sequence number
     * @param contentType
     *        from the TLS header
     * @param length
     *        length of the plaintext
     */
    private void fillAdditionalData(ByteBuffer buffer,
                                    long seqnum,
                                    int contentType,
                                    int length) {
        writeAdditionalData(buffer, seqnum, contentType, protocolVersion, length);
    }

    /**
     * Writes 13 big-endian bytes: an 8-byte sequence number, a 1-byte content type, a 2-byte
     * version code and a 2-byte length. Sequence 5 with length 100 starts 00 00 00 00 00 00 00 05
     * and ends 00 64. The length is cut to 16 bits.
     */
    static void writeAdditionalData(
        ByteBuffer buffer,
        long seqnum,
        int contentType,
        ProtocolVersion protocolVersion,
        int length) {
        // Rewound so each record fully overwrites the previous one.
        buffer.rewind();
        buffer.putLong(seqnum);
        buffer.put((byte)contentType);
        buffer.putShort((short)protocolVersion.getCode());
        buffer.putShort((short)length);
    }

    /**
     * Copies a secret key into a new key object and clears the intermediate
     * encoded key bytes.
     *
     * @param key
     *        the key being copied
     * @return the copied key
     */
    public static SecretKey copyKey(SecretKey key) {
        // keyBytes is cleared once the new key exists, so that key must not rely on this array
        // afterwards.
        byte[] keyBytes = key.getEncoded();
        FlushableSecretKey newKey = new FlushableSecretKey(keyBytes, key.getAlgorithm());
        SensitiveDataCleaner.clear(keyBytes);
        return newKey;
    }

    @Override
    public void flush() {
        if (Debug.isVerbose()) {
            Debug.println("Clearing sensitive encrypter data");
        }
        SensitiveDataCleaner.clear(cipher);
        SensitiveDataCleaner.clear(key);
        SensitiveDataCleaner.clear(salt);
        SensitiveDataCleaner.clear(nonceBuffer.array());
    }
}
