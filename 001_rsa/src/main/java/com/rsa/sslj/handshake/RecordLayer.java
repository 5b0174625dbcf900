package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

/**
 * Interface for the operations performed by the HandshakeHandler on a TLS connection's record layer.
 */
public interface RecordLayer {
    /**
     * Sets up the read cipher using the cipher suite, keys, IVs, and other data supplied.
     *
     * @param suite     The cipher suite to use.
     * @param key       The encryption key to use.
     * @param IV        The IV to use.
     * @param macSecret The message authentication secret key.
     * @param truncatedHmac true if the truncated_hmac extension was negotiated.
     */
    public void setReadCipher(CipherSuite suite, SecretKey key, byte[] IV, SecretKey macSecret, boolean truncatedHmac);

    /**
     * Sets up the write cipher using the cipher suite, keys, IVs, and other data supplied.
     *
     * @param suite     The cipher suite to use.
     * @param key       The encryption key to use.
     * @param IV        The IV to use.
     * @param macSecret The message authentication secret key.
     * @param truncatedHmac true if the truncated_hmac extension was negotiated.
     */
    public void setWriteCipher(CipherSuite suite, SecretKey key, byte[] IV, SecretKey macSecret, boolean truncatedHmac);

    /**
     * Sets the read cipher to be used for the session.
     *
     * @param processor The read cipher processor.
     */
    public void setReadState(RecordDecrypter processor);

    /**
     * Sets the write cipher to be used for the session.
     *
     * @param processor The write cipher processor.
     */
    public void setWriteState(RecordEncrypter processor);

    /**
     * Sets the protocol version for the session.
     *
     * @param version The version to set.
     */
    public void setVersion(ProtocolVersion version);

    /**
     * Sets the write fragment size to be used by the write cipher, which is used when writing data to the peer system.
     *
     * @param size The maximum size of each fragment.
     * @see #setReadFragmentSize(int)
     */
    public void setWriteFragmentSize(int size);

    /**
     * Sets the read fragment size to be used by the read cipher, which is used when reading data from the peer system.
     *
     * @param size The maximum size of each fragment.
     * @see #setWriteFragmentSize(int)
     */
    public void setReadFragmentSize(int size);

    /**
     * Queues a handshake or change cipher spec record for writing. This will include the handshake data (if any). Specifically, if
     * handshake data is passed a handshake record will be queued. If we are changing the cipher spec a change cipher spec record
     * will be queued.
     *
     * @param contentType The content type of the record.
     * @param data        The optional data to include in the record.
     * @see ContentType#HANDSHAKE
     * @see ContentType#CHANGE_CIPHER_SPEC
     */
    public void queueHandshakeRecord(int contentType, ByteBuffer data);

    /**
     * Tells the record layer that a change of cipher spec has happened.
     *
     * @param handshakeFinished Whether application data may be written and the handshake is flagged as finished.
     */
    public void setCipherSpecChanged(boolean handshakeFinished);

    /**
     * Flushes the queued handshake data into records, optionally marking the last record as the one that completes the
     * handshake.
     *
     * @param handshakeFinished true if the last queued record completes the handshake, else false.
     */
    public void flushHandshakeRecords(boolean handshakeFinished);

    /**
     * Sends an SSL alert to the peer system.
     *
     * @param level       The level of the alert.
     * @param description A description of the alert.
     */
    public void sendAlert(int level, int description);

    /**
     * Adds a delegated task to the queue.
     *
     * @param task The task to add.
     */
    public void addDelegatedTask(Runnable task);

    /**
     * Returns whether this engine allows unsafe renegotiations.
     *
     * @return true if unsafe renegotiations are allowed, else false.
     */
    public boolean isAllowUnsafeRenegotiation();

    /**
     * Updates the keys associated with this engine.
     *
     * @param read true if the keys we read with are to be updated, else false if the write keys are to be updated.
     */
    public void updateKeys(boolean read);
}
