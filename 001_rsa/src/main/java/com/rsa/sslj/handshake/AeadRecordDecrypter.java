package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteBuffers;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.IvParams;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * This RecordDecrypter can perform AEAD decryption operations. It is the
 * corresponding decrypter to the {@link AeadRecordEncrypter}.
 */
public final class AeadRecordDecrypter extends AbstractRecordDecrypter {
    private final ProtocolVersion protocolVersion;
    private final Cipher cipher;
    private final SecretKey key;
    private final byte[] salt = new byte[AeadRecordEncrypter.SALT_LENGTH];
    private final ByteBuffer additionalData =
        ByteBuffer.allocate(AeadRecordEncrypter.ADDITIONAL_DATA_LENGTH);
    private final ByteBuffer nonceBuffer =
        ByteBuffer.allocate(AeadRecordEncrypter.NONCE_BUFFER_LENGTH);
    private long sequenceNumber;

    /**
     * Construct a RecordDecrypter for an AEAD cipher.
     *
     * @param protocolVersion
     *        the protocol version the decrypter is to use
     * @param cipher
     *        the cipher for performing the decryption operations
     * @param key
     *        the key for decryption operations
     * @param salt
     *        the initialization vector for the decryption
     */
    public AeadRecordDecrypter(
        ProtocolVersion protocolVersion,
        Cipher cipher,
        SecretKey key,
        byte[] salt) {
        // The salt must be exactly 4 bytes. It is copied, so the caller may clear its own array
        // afterwards.
        if (salt.length != AeadRecordEncrypter.SALT_LENGTH) {
            throw new IllegalArgumentException(
                "Incorrect salt length for AEADDecrypter");
        }
        // A null version falls back to TLS 1.2, which is the version written into the additional
        // data.
        this.protocolVersion = (protocolVersion == null)
            ? ProtocolVersion.TLS_1_2
            : protocolVersion;
        this.cipher = cipher;
        // Keeps its own copy of the key so flush can clear it without touching the caller's key.
        this.key = AeadRecordEncrypter.copyKey(key);
        System.arraycopy(salt, 0, this.salt, 0, AeadRecordEncrypter.SALT_LENGTH);
        this.sequenceNumber = 0L;
    }

    /**
     * Decrypts the TLS ciphertext record in 'in' and places the resulting
     * plaintext in 'out'. Extracts the authentication tag from 'in' and
     * authenticates it against the plaintext to guard against ciphertext
     * modifications.
     *
     * @param ciphertextFragment
     *        TLS ciphertext record containing authentication tag, may also
     *        contain padding
     * @param plaintextFragment
     *        destination buffer for the decrypted bytes
     * @return the number of decrypted bytes.
     * @throws GeneralSecurityException
     */
    @Override
    protected int decryptRecord(
        final TlsRecord ciphertextFragment,
        final ByteBuffer plaintextFragment) throws GeneralSecurityException {
        int plaintextStart = plaintextFragment.position();
        // The first 13 nonce bytes (tag length, additional data length, salt) are rebuilt locally,
        // and the last 8 are read from the record. This read moves the record past the explicit
        // nonce.
        fillNonceFromSalt(nonceBuffer);
        ciphertextFragment.getBuffer().get(
            nonceBuffer.array(),
            nonceBuffer.position(),
            nonceBuffer.remaining());
        IvParams ivParams = new IvParams(nonceBuffer.array());
        cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
        ivParams.flush();

        // Computed after the explicit nonce is consumed, so it equals the plaintext length. A
        // 124-byte record gives 124 - 8 - 16 = 100.
        int length =
            ciphertextFragment.getBuffer().remaining()
                - AeadRecordEncrypter.TAG_LENGTH;
        // Takes the sequence number here, so a record that then fails authentication still
        // advances it. Records must arrive in the order the encrypter numbered them.
        fillAdditionalData(additionalData,
                           ciphertextFragment.getContentType().getCode(),
                           length);
        // Rewound so all 13 bytes are read from the start.
        additionalData.rewind();

        // The additional data pass through the cipher before the ciphertext, in the same order the
        // encrypter uses.
        ByteBuffers.update(cipher, additionalData, plaintextFragment);
        try {
            ByteBuffers.finish(cipher,
                               ciphertextFragment.getBuffer(),
                               plaintextFragment);
        } catch (GeneralSecurityException e) {
            // An authentication failure becomes an alert, and the cipher is cleared either way.
            throw new AlertException(DECRYPT_FAILED_MESSAGE, e, AlertDescription.BAD_RECORD_MAC);
        } finally {
            SensitiveDataCleaner.clear(cipher);
        }

        // Counts only the bytes written by this call, since plaintextFragment may already be
        // partly filled.
        return plaintextFragment.position() - plaintextStart;
    }

    /**
     * Writes the additional data (sequence number, content type, protocol
     * version and length) into the given buffer.
     *
     * @param seqHeader
     *        the destination buffer
     * @param contentType
     *        from the TLS header
     * @param length
     *        length of the ciphertext record
     */
    private void fillAdditionalData(ByteBuffer seqHeader,
                                    int contentType,
                                    int length) {
        AeadRecordEncrypter.writeAdditionalData(
            seqHeader,
            sequenceNumber++,
            contentType,
            protocolVersion,
            length);
    }

    /**
     * Writes the start of the cipher parameters: the tag length, the
     * additional data length and the salt.
     *
     * @param salt
     *        the initialization vector
     */
    private void fillNonce(ByteBuffer destination, byte[] salt) {
        // Leaves the position at 13, so remaining() is exactly the 8 explicit nonce bytes.
        destination.rewind();
        destination.put((byte) AeadRecordEncrypter.TAG_LENGTH);
        destination.putLong(AeadRecordEncrypter.ADDITIONAL_DATA_LENGTH);
        destination.put(salt);
    }

    private void fillNonceFromSalt(ByteBuffer destination) {
        fillNonce(destination, salt);
    }

    @Override
    public void flush() {
        // After flush the key, salt and nonce are cleared, and the instance must not decrypt
        // again.
        if(Debug.isVerbose()) {
            Debug.println("Clearing sensitive decrypter data");
        }
        SensitiveDataCleaner.clear(cipher);
        SensitiveDataCleaner.clear(key);
        SensitiveDataCleaner.clear(salt);
        SensitiveDataCleaner.clear(nonceBuffer.array());
    }
}
