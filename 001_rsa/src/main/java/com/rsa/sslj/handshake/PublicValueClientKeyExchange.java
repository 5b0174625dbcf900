/*
 * Base for DH and ECDH ClientKeyExchange messages, which differ only in the width of the public
 * value's length prefix and in the name used in logs. setPublicValue must be called before write,
 * because it sets the body length the header carries. read fills the value from the wire.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.ByteBuffer;

/**
 * A ClientKeyExchange of the client's public value (dh_Yc or ecdh_Yc), a vector with a length of
 * two bytes (DH) or one (ECDH), or an empty body when the client's value is implicit.
 */
abstract class PublicValueClientKeyExchange extends ClientKeyExchange {

    private final String name;

    private final boolean wideLength;

    protected byte[] publicValue;

    PublicValueClientKeyExchange(String name, boolean wideLength) {
        this.name = name;
        this.wideLength = wideLength;
    }

    void setPublicValue(byte[] publicValue) {
        this.publicValue = publicValue;
        // The body is the prefix plus the value: a 65-byte ECDH point gives 1+65 = 66, and a
        // 256-byte DH value gives 2+256 = 258.
        setBodyLength((wideLength ? 2 : 1) + publicValue.length);
    }

    @Override
    public void read(ByteBuffer bb) {
        readHeader(bb);
        // An empty body is the implicit-value case, so no vector is read.
        if (getBodyLength() == 0) {
            publicValueEncoding = 0;
        } else {
            publicValue = wideLength ? TlsCodec.readVector16(bb) : TlsCodec.readVector8(bb);
        }
        logMessage(true);
    }

    @Override
    public void write(ByteBuffer bb) {
        writeHeader(bb);
        if (wideLength) {
            TlsCodec.writeVector16(bb, publicValue);
        } else {
            TlsCodec.writeVector8(bb, publicValue);
        }
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            Debug.println((inbound ? "***READ " : "***WRITE ") + "ClientKeyExchange " + name);
            Debug.println(name + " Yc", publicValue, true);
        }
    }
}
