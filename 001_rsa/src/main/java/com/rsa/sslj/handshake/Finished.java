/*
 * Holds, parses and writes the body of a TLS Finished message, which is only the verify data. The
 * sending side uses the computing constructor, which derives the verify data through KeyDerivation
 * and sets the body length through the byte-array constructor. The receiving side builds an
 * instance with the provider, calls read, and then calls verify with the sender's side flag and
 * the same transcript and master secret. verify reuses the provider given at construction; the
 * no-argument constructor leaves it null.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * Concrete HandshakeMessage class representing a Finished message in the
 * TLS protocol.
 *
 */
public class Finished extends HandshakeMessage {

    // VerifyData
    private byte[] verifyData;

    // provider for the TLS 1.2 PRF
    private JsafeJCE provider;

    public Finished() {
    }

    /**
     * Creates an instance to parse a TLS 1.2 Finished that verify checks later.
     */
    public Finished(JsafeJCE provider) {
        this.provider = provider;
    }

    /**
     * Creates a TLS 1.2 Finished (RFC 5246 section 7.4.9): verify_data = PRF(master_secret,
     * finished_label, Hash(handshake_messages))[0..11], over the raw transcript.
     */
    public Finished(boolean isServer, byte[] transcript, byte[] masterSecret, JsafeJCE provider,
            int versionCode, HashAlgorithm prfHash) {
        // Delegates to the byte-array constructor so the body length is taken from the 12 computed
        // bytes. provider can only be stored afterwards, because the this(...) call must be the
        // first statement.
        this(KeyDerivation.computeVerifyData(masterSecret, isServer, transcript, provider,
                versionCode, prfHash.getName()));
        this.provider = provider;
    }

    /**
     * Recomputes the TLS 1.2 verify data of the given side over the raw transcript and compares it
     * with the received one.
     */
    public boolean verify(boolean isServer, byte[] transcript, byte[] masterSecret, int versionCode,
            HashAlgorithm prfHash) {
        // isServer must name the side that sent the message being checked. A client checking the
        // server's Finished passes true, because the "server finished" or "client finished" label
        // changes the result.
        byte[] expected = KeyDerivation.computeVerifyData(masterSecret, isServer, transcript,
                provider, versionCode, prfHash.getName());
        // A Finished read with a zero body length leaves verifyData null, so it fails here and is
        // never handed to the comparison.
        return verifyData != null && ByteUtil.constantTimeEquals(expected, verifyData);
    }

    /**
     * Creates a new instance.
     *
     * @param verifyData
     */
    public Finished(byte[] verifyData) {
        this.verifyData = verifyData;
        // The body length follows the array so that writeHeader emits the right length. A null
        // array throws NullPointerException here.
        setBodyLength(verifyData.length);
    }

    /*
     * returns the verifyData
     */
    public byte[] getVerifyData() {
        return verifyData;
    }

    @Override
    public void read(ByteBuffer bb) {
        readHeader(bb);

        // verifyData
        if (getBodyLength() > 0) {
            // Takes exactly the declared body length from the buffer. ByteBuffer.get throws
            // BufferUnderflowException if fewer bytes remain.
            verifyData = new byte[getBodyLength()];
            bb.get(verifyData);
        }

        logMessage(true);
    }

    @Override
    public void write(ByteBuffer dst) {
        writeHeader(dst);

        // verifyData
        if (verifyData != null) {
            // Written only when present, so an instance that was never given verify data writes
            // just the header.
            dst.put(verifyData);
        }

        logMessage(false);
    }

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.FINISHED;
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {

            if (inbound) {
                Debug.println("***READ Finished msg");
                Debug.println("Verify Data", verifyData, true);
            } else {
                Debug.println("***WRITE Finished msg");
                Debug.println("Verify Data", verifyData, true);
            }

        }

    }

}
