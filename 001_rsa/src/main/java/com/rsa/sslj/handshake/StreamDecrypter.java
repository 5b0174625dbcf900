/*
 * Decrypts TLS stream-cipher records, whose fragment is the data followed by its MAC with no
 * padding. decryptRecord decrypts the whole fragment into plainText, then MACs the leading data
 * bytes with the record's content type and length. It then checks the decrypted MAC that follows
 * the data. The cipher is initialized once without an IV and only updated, so keystream state
 * carries from record to record.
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
 * TLS record decrypter for stream ciphers.
 */
public final class StreamDecrypter extends AbstractRecordDecrypter {

    private final Cipher cipher;
    private final RecordDigest mac;

    public StreamDecrypter(ProtocolVersion protocolVersion,
            CipherSuite cipherSuite, Cipher cipher, SecretKey secret,
            SecretKey macKey, boolean truncatedHmac, Provider cryptoProv)
            throws GeneralSecurityException {

        this.cipher = cipher;
        this.cipher.init(Cipher.DECRYPT_MODE, secret);

        mac = new RecordMac(cipherSuite, macKey, cryptoProv,
                protocolVersion, truncatedHmac);

    }

    @Override
    protected int decryptRecord(TlsRecord fragment, ByteBuffer plainText)
            throws GeneralSecurityException {
        // The fragment must hold at least a full MAC; a fragment of exactly the MAC length gives 0
        // data bytes and is accepted.
        int dataLength = fragment.getBuffer().remaining() - mac.getMacLength();
        if (dataLength < 0) {
            // 20: bad_record_mac alert
            throw new AlertException(
                    "TLSCiphertext fragment smaller than mac size.",
                    AlertDescription.BAD_RECORD_MAC);
        }
        int oldPos = plainText.position();

        // The whole fragment, MAC included, is decrypted, so plainText needs room for dataLength
        // plus the MAC length.
        ByteBuffers.update(cipher, fragment.getBuffer(), plainText);

        mac.start(fragment.getContentType().getCode(), dataLength);

        mac.write(plainText.array(), 
                plainText.arrayOffset() + oldPos, dataLength);

        // Position moves to the end of the data. The decrypted MAC stays in the array past it,
        // where verify reads it.
        plainText.position(oldPos + dataLength);

        // The decrypted MAC is read from just past the data.
        mac.verify(plainText.array(), 
                plainText.arrayOffset() + plainText.position());

        return dataLength;

    }

    @Override
    public void flush() {

        if (Debug.isVerbose()) {
            Debug.println("Clearing sensitive decrypter data");
        }
        SensitiveDataCleaner.clear(cipher);
        SensitiveDataCleaner.clear(mac);

    }

}
