package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * Concrete HandshakeMessage class representing a Finished message in the
 * TLS protocol.
 *
 */
public class Finished2 extends HandshakeMessage {

    // VerifyData
    private byte[] verifyData;

    public Finished2() {
    }

    /**
     * Creates a new instance.
     *
     * @param verifyData
     */
    public Finished2(byte[] verifyData) {
        this.verifyData = verifyData;
        setBodyLength(verifyData.length);
    }

    /*
     * returns the verifyData
     */
    public byte[] getVerifyData() {
        return verifyData;
    }

    @Override
    public void putOutput(ByteBuffer bb) {
        readHeader(bb);

        // verifyData
        if (getInputLength() > 0) {
            verifyData = new byte[getInputLength()];
            bb.get(verifyData);
        }

        logMessage(true);
    }

    @Override
    public void putInput(ByteBuffer dst) {
        writeHeader(dst);

        // verifyData
        if (verifyData != null) {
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
