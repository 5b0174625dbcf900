/*
 * Keeps a Finished message and its verify data in protected fields for subclasses of the handshake
 * adapter.
 */
package com.rsa.sslj.handshake;

public abstract class FinishedTaskBase extends HandshakeAdapter {

    protected Finished finishedMessage;
    protected byte[] verifyData;

    public FinishedTaskBase(Finished finishedMessage, byte[] verifyData) {
        this.finishedMessage = finishedMessage;
        this.verifyData = verifyData;
    }

}
