/*
 * Represents the PSK client key exchange, whose body is only the PSK identity as a vector with a
 * 16-bit length. The sending constructor sets the body length from the identity. read takes the
 * identity only when the header declared a body. computePremasterSecret builds the PSK premaster
 * layout independently of the message fields.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;

/**
 * Implements the ClientKeyExchange handshake message based on PSK. Contents
 * of this handshake message : psk_identity
 */
public class PskClientKeyExchange extends ClientKeyExchange {

    private byte[] identity;

    public PskClientKeyExchange() {
    }

    /**
     * Creates a new instance
     *
     * @param identity
     *            - the PSK identity that will be sent to the server.
     */
    public PskClientKeyExchange(byte[] identity) {
        this.identity = identity;
        // The 2 is the length prefix, so a 5-byte identity gives a body of 7. A null identity
        // throws here.
        setBodyLength(2 + identity.length);
    }

    /**
     * returns the PSK identity associated with this instance.
     */
    public byte[] getIdentity() {
        return identity;
    }

    /**
     * reads this handshake message from the passed buffer.
     */
    @Override
    public void read(ByteBuffer bb) {
        readHeader(bb);

        if (getBodyLength() > 0) {
            // An empty body leaves identity null.
            identity = TlsCodec.readVector16(bb);
        }

        logMessage(true);
    }

    /**
     * puts this ClientKeyExchange PSK message into the passed buffer.
     */
    @Override
    public void write(ByteBuffer bb) {
        writeHeader(bb);

        // With a null identity only the header is written.
        if (identity != null) {
            TlsCodec.writeVector16(bb, identity);
        }

    }

    /**
     * builds the pre-master secret from the passed PSK: a zero-filled vector
     * of the same length followed by the PSK itself.
     */
    public byte[] computePremasterSecret(byte[] psk) {
        // Example: a 16-byte PSK gives a 4 + 32 = 36 byte buffer holding length 16, sixteen zero
        // bytes, length 16 and then the PSK.
        ByteBuffer bb = ByteBuffer.allocate(4 + psk.length * 2);

        // write out a zero-filled array
        TlsCodec.writeVector16(bb, new byte[psk.length]);

        // write out the PSK
        TlsCodec.writeVector16(bb, psk);

        // Returns the whole backing array, which the two vectors fill exactly.
        return bb.array();

    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            if (inbound) {
                Debug.println("***READ ClientKeyExchange PSK");
                Debug.println("Client ID", identity, true);
            } else {
                Debug.println("***WRITE ClientKeyExchange PSK");
                Debug.println("Client ID", identity, true);
            }
        }

    }
}
