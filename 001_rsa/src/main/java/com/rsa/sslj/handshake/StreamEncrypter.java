/*
 * Encrypts TLS stream-cipher records as data followed by its MAC, with no padding. encryptRecord
 * starts the MAC with the content type and length and digests the plaintext. It then runs the data
 * and the MAC through the same cipher into dest and sets dest's content type. The output length is
 * dataLength plus the MAC length, which the assert checks.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteBuffers;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * TLS record encrypter for stream ciphers.
 */
public final class StreamEncrypter extends AbstractRecordEncrypter {

    private final Cipher cipher;
    private final RecordDigest mac;
    /**
     * Reused for each record to hold the MAC before it is encrypted.
     */
    private final ByteBuffer macBuffer;

    public StreamEncrypter(ProtocolVersion protocolVersion,
            CipherSuite cipherSuite, Cipher cipher, SecretKey secret,
            SecretKey macKey, boolean truncatedHmac, Provider cryptoProv)
            throws GeneralSecurityException {

        this.cipher = cipher;
        this.cipher.init(Cipher.ENCRYPT_MODE, secret);

        mac = new RecordMac(cipherSuite, macKey, cryptoProv,
                protocolVersion, truncatedHmac);
        macBuffer = ByteBuffer.allocate(mac.getMacLength());

    }

    @Override
    protected int encryptRecord(ContentType type, ByteBuffer[] recordData,
            int s, int l, TlsRecord dest) throws GeneralSecurityException {
        int startPos = dest.getBuffer().position();

        int dataLength = (int) ByteBuffers.totalRemaining(recordData, s, l);

        // The MAC covers the plaintext before encryption and is started with the type and length
        // before any data goes into it.
        mac.start(type.getCode(), dataLength);

        ByteBuffers.updateDigest(mac, recordData, s, l);

        ByteBuffers.updateAll(cipher, recordData, s, l, dest.getBuffer());

        // Rewind before append so the MAC fills the buffer from its start, and again after so
        // update reads the whole MAC.
        macBuffer.rewind();
        mac.append(macBuffer);
        macBuffer.rewind();

        // The MAC is encrypted after the data, continuing the same cipher stream.
        ByteBuffers.update(cipher, macBuffer, dest.getBuffer());

        assert ((dest.getBuffer().position() - startPos) 
                == (dataLength + mac.getMacLength()));

        dest.setContentType(type);

        // Number of bytes written to dest for this record.
        return dest.getBuffer().position() - startPos;

    }

    @Override
    public int getOverhead() {
        return 0;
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
