/*
 * Builds and reads the RSA client key exchange. The client generates a 48-byte premaster secret
 * whose first two bytes carry the TLS 1.2 version code and encrypts it with the server's RSA
 * public key. The server reads the encrypted bytes, and decryptPremaster recovers the secret. On
 * any decryption failure, including a wrong plaintext length, the server continues with a random
 * premaster secret instead of failing. restorePremaster always generates a random value first and
 * then either restores the decrypted one or keeps the random one. All RSA ciphers come from the
 * provider given at construction.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.SensitiveDataCleaner;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;

/**
 * Implements the ClientKeyExchange handshake message based on RSA. Contents
 * of this handshake message : encryptedPremasterSecret
 */
public class RsaClientKeyExchange extends ClientKeyExchange {
    // Length in bytes of the premaster secret.
    private static final int PREMASTER_LENGTH = 48;

    /*
     * encrypted premaster secret
     */
    private byte[] encryptedSecret;

    /*
     * plaintext premaster secret, not set when reading
     */
    private byte[] premasterSecret;

    private JsafeJCE provider;

    /**
     * Constructor for a received message. Only the provider is kept, and read fills the rest.
     */
    public RsaClientKeyExchange(JsafeJCE providerIn, int forceTls12Quirk) {
        this.provider = providerIn;
    }

    /**
     * Creates a new instance. Generates a random premaster secret, seeding the
     * SecureRandom with weak entropy and the client random if given, and
     * encrypts it with the passed RSA public key.
     *
     * @param secureRandom
     * @param clientRandom
     * @param publicKey
     */
    public RsaClientKeyExchange(SecureRandom secureRandom, byte[] clientRandom,
            PublicKey publicKey, JsafeJCE providerIn) {
        provider = providerIn;

        // When a client random is given it comes before the weak entropy. setSeed adds to the
        // generator's seed rather than replacing it.
        byte entropy[] = JsafeJCE.getWeakEntropy();
        if (clientRandom != null) {
            entropy = ByteUtil.concat(clientRandom, entropy);
        }

        secureRandom.setSeed(entropy);

        premasterSecret = new byte[PREMASTER_LENGTH];
        // The random fill's first two bytes are then replaced with the high and low bytes of the
        // TLS 1.2 code.
        secureRandom.nextBytes(premasterSecret);

        // client protocol version in the first two bytes
        premasterSecret[0] = (byte) (ProtocolVersion.TLS_1_2.getCode() >> 8);
        premasterSecret[1] = (byte) ProtocolVersion.TLS_1_2.getCode();

        try {
            Cipher cipher = Cipher.getInstance("RSA", provider);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, secureRandom);
            // The output is sized by getOutputSize. The body length is the byte count doFinal
            // reports plus 2 for the length prefix, so a 2048-bit key giving 256 bytes makes a
            // body of 258.
            encryptedSecret = new byte[cipher
                    .getOutputSize(premasterSecret.length)];
            int bytes = cipher.update(premasterSecret, 0,
                    premasterSecret.length, encryptedSecret, 0);
            setBodyLength(cipher.doFinal(encryptedSecret, bytes) + 2);
        } catch (Exception ex) {
            // Any cryptographic failure is wrapped in an EngineRuntimeException.
            throw new EngineRuntimeException("Error creating premaster secret. ", ex);
        }
    }

    /**
     * returns the plaintext premaster secret.
     *
     */
    public byte[] getPremasterSecret() {
        return premasterSecret;
    }

    /**
     * returns the encrypted version of the premaster secret.
     *
     */
    public byte[] getEncryptedSecret() {
        return encryptedSecret;
    }

    /**
     * Always overwrites premasterSecret in place with a fresh random value. When restore is true
     * it copies the saved decrypted bytes back; otherwise the random value stays. The saved copy
     * is cleared in finally on both paths. premasterSecret must already be a 48-byte array.
     */
    private void restorePremaster(boolean restore, SecureRandom secureRandom) {

        byte[] oldpremaster = new byte[PREMASTER_LENGTH];

        try {
            // save old_premaster;
            System.arraycopy(premasterSecret, 0, oldpremaster, 0,
                    oldpremaster.length);

            // generate a random premaster
            generatePremaster(secureRandom);
            // Both outcomes do the same random generation and copying, so success and failure
            // differ only in which bytes remain.
            if (restore) {
                // restore premaster
                System.arraycopy(oldpremaster, 0, premasterSecret, 0,
                        premasterSecret.length);
            } else {
                // forget valid premaster
                System.arraycopy(premasterSecret, 0, oldpremaster, 0,
                        oldpremaster.length);
            }
        } finally {
            // Wipes the temporary copy so no second copy of a premaster secret outlives the call.
            SensitiveDataCleaner.clear(oldpremaster);
        }
    }

    /**
     * reads this handshake message from the passed buffer.
     */
    @Override
    public void read(ByteBuffer bb) {
        readHeader(bb);

        // Resetting premasterSecret to null means decryptPremaster must run before
        // getPremasterSecret returns a value.
        encryptedSecret = TlsCodec.readVector16(bb);
        premasterSecret = null;

        logMessage(true);
    }

    /**
     * puts this RsaClientKeyExchange message into the passed buffer.
     */
    @Override
    public void write(ByteBuffer bb) {
        writeHeader(bb);
        TlsCodec.writeVector16(bb, encryptedSecret);
    }

    /**
     * decrypts the encrypted version of the premaster secret into plaintext
     * using the passed privatekey. On a decryption error a random premaster
     * secret is used instead and the handshake continues.
     *
     * @param privateKey
     * @param secureRandom
     */
    public void decryptPremaster(PrivateKey privateKey,
            SecureRandom secureRandom) {
        // Stays true unless an exception occurs, and it decides what restorePremaster keeps.
        boolean keyDecrypted = true;
        try {
            // Get an RSA cipher object
            Cipher cipher = Cipher.getInstance("RSA", provider);

            cipher.init(Cipher.DECRYPT_MODE, privateKey, secureRandom);

            // This array is allocated before decryption so that doFinal can write into it.
            premasterSecret = new byte[PREMASTER_LENGTH];

            // use RSA block cipher description for length
            int bytesToDecrypt = (((RSAPrivateKey) privateKey).getModulus()
                    .bitLength() + 7) / 8;

            // The modulus byte length is (bitLength + 7) / 8. Example: a 2048-bit modulus gives
            // 256, so a 255-byte ciphertext is preceded by one zero byte to restore the full block
            // width.
            if (encryptedSecret.length < bytesToDecrypt) {
                // prefix input buffer with 0s to achieve correct length
                byte[] prefix = new byte[bytesToDecrypt - encryptedSecret.length];

                cipher.update(prefix, 0, prefix.length);
            }

            cipher.update(encryptedSecret, 0, encryptedSecret.length);

            // A plaintext of any other length either throws from doFinal or fails this check, and
            // both cases are caught below.
            if (cipher.doFinal(premasterSecret, 0) != PREMASTER_LENGTH) {
                throw new EngineRuntimeException("Pre-master length not correct");
            }

            // client protocol version in the first two bytes
            premasterSecret[0] = (byte) (ProtocolVersion.TLS_1_2.getCode() >> 8);
            // The version bytes are overwritten with the TLS 1.2 code whatever the decrypted bytes
            // held.
            premasterSecret[1] = (byte) ProtocolVersion.TLS_1_2.getCode();

        } catch (Exception e) {
            // The failure is only logged. No exception leaves this method, and the random
            // premaster is used instead.
            keyDecrypted = false;

            if (Debug.isVerbose()) {
                Debug.println("Error generating premaster " + e.getMessage());
                Debug.println("Creating random pre-master secret");
            }

        } finally {
            // Runs on both paths, keeping the decrypted secret on success and the random one on
            // failure.
            restorePremaster(keyDecrypted, secureRandom);
        }
    }

    /**
     * generates a random premaster secret, prefixed with the protocol version.
     *
     * @param secureRandom
     */
    public void generatePremaster(SecureRandom secureRandom) {

        // The 46 random bytes that follow the 2 version bytes.
        byte rest[] = new byte[PREMASTER_LENGTH - 2];

        secureRandom.nextBytes(rest);

        // An existing array is reused, so restorePremaster's in-place copies work on the same
        // array.
        if (premasterSecret == null) {
            premasterSecret = new byte[PREMASTER_LENGTH];
        }

        // Prepend 2 byte header indicating protocol
        premasterSecret[0] = (byte) (ProtocolVersion.TLS_1_2.getCode() >> 8);
        premasterSecret[1] = (byte) ProtocolVersion.TLS_1_2.getCode();

        // Fills bytes 2 to 47, leaving the version code in bytes 0 and 1.
        System.arraycopy(rest, 0, premasterSecret, 2, rest.length);
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            if (inbound) {
                Debug.println("*** READ ClientKeyExchange RSA PreMasterSecret");
            } else {
                Debug.println("*** WRITE ClientKeyExchange RSA PreMasterSecret");
            }
        }
    }
}
