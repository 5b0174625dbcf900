/*
 * Represents the KeyUpdate message, whose one-byte body says whether the peer should update its
 * keys as well. The sending constructor requires a value and fixes the body length at 1. read maps
 * the wire byte through fromByte and rejects unknown values with illegal_parameter. write emits
 * the enum ordinal, so the order of the constants is the wire encoding.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

public class KeyUpdateMessage extends HandshakeMessage {
    private static final int BODY_LENGTH = 1;

    /**
     * Declaration order is the encoding: 0 means not requested and 1 means requested.
     */
    public enum RequestUpdate {
        UPDATE_NOT_REQUESTED,
        UPDATE_REQUESTED;

        /**
         * Compares the byte with each ordinal in turn. Example: byte 1 gives UPDATE_REQUESTED,
         * while byte 2 or any negative byte gives null.
         */
        static RequestUpdate fromByte(byte b) {
            RequestUpdate[] values = values();
            int val = 0;
            while (val < values.length) {
                if (b == val) {
                    return values[val];
                }
                val++;
            }
            return null;
        }

        @Override
        public String toString() {
            // Logs the constant in lower case, such as update_requested.
            return name().toLowerCase();
        }
    }

    public RequestUpdate getRequestUpdate() {
        return this.requestUpdate;
    }

    /**
     * Null for an instance from the no-argument constructor until read sets it.
     */
    private RequestUpdate requestUpdate;

    public KeyUpdateMessage() {
    }

    public KeyUpdateMessage(RequestUpdate requestUpdate) {
        if (requestUpdate == null) {
            throw new IllegalArgumentException("requestUpdate cannot be null");
        }
        this.requestUpdate = requestUpdate;
        setBodyLength(BODY_LENGTH);
    }

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.KEY_UPDATE;
    }

    @Override
    public void read(ByteBuffer dst) {
        readHeader(dst);
        // The single body byte is read right after the header, and an unknown value raises an
        // alert before logging.
        this.requestUpdate = RequestUpdate.fromByte(dst.get());
        if (this.requestUpdate == null) {
            throw new AlertException("Unknown KeyUpdateRequest", AlertDescription.ILLEGAL_PARAMETER);
        }
        logMessage(true);
    }

    @Override
    public void write(ByteBuffer dst) {
        writeHeader(dst);
        // The ordinal is the wire value, matching how fromByte decodes.
        dst.put((byte) this.requestUpdate.ordinal());
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            Debug.println((inbound ? "***READ " : "***WRITE ") + "KeyUpdate");
            Debug.println("request_update: " + this.requestUpdate.toString());
        }
    }
}
