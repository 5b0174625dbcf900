/*
 * Decodes and encodes a TLS 1.3 NewSessionTicket. read parses the header and the fields in wire
 * order, and turns short input or an empty ticket into a decode_error alert. write recomputes the
 * body length from the current fields before it emits the header and body.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.TlsCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Implements the TLS 1.3 NewSessionTicket message (RFC 8446 section 4.6.1): ticket_lifetime
 * (4 bytes), ticket_age_add (4 bytes), ticket_nonce&lt;0..255&gt;, ticket&lt;1..2^16-1&gt; and
 * extensions&lt;0..2^16-2&gt;.
 */
public class NewSessionTicket extends HandshakeMessage {

    private int ticketLifetime;
    private int ticketAgeAdd;
    private byte[] ticketNonce;
    private byte[] ticket;
    private byte[] extensionBytes;

    @Override
    public HandshakeType getHandshakeType() {
        return HandshakeType.NEW_SESSION_TICKET;
    }

    @Override
    public void read(ByteBuffer bb) {
        readHeader(bb);
        try {
            ticketLifetime = bb.getInt();
            ticketAgeAdd = bb.getInt();
            ticketNonce = TlsCodec.readVector8(bb);
            ticket = TlsCodec.readVector16(bb);
            extensionBytes = TlsCodec.readVector16(bb);
        } catch (BufferUnderflowException e) {
            throw new AlertException("Malformed NewSessionTicket", e, AlertDescription.DECODE_ERROR);
        }
        if (ticket.length == 0) {
            throw new AlertException("Empty ticket in NewSessionTicket", AlertDescription.DECODE_ERROR);
        }
        logMessage(true);
    }

    @Override
    public void write(ByteBuffer dst) {
        // This is two 4-byte ints plus a 1-byte and two 2-byte length prefixes. For example, an
        // 8-byte nonce, a 100-byte ticket and no extensions give 8+1+8+2+100+2+0 = 121.
        setBodyLength(8 + 1 + ticketNonce.length + 2 + ticket.length + 2 + extensionBytes.length);
        writeHeader(dst);
        dst.putInt(ticketLifetime);
        dst.putInt(ticketAgeAdd);
        TlsCodec.writeVector8(dst, ticketNonce);
        TlsCodec.writeVector16(dst, ticket);
        TlsCodec.writeVector16(dst, extensionBytes);
    }

    @Override
    public void logMessage(boolean inbound) {
        if (Debug.isVerbose()) {
            Debug.println((inbound ? "***READ " : "***WRITE ") + "NewSessionTicket");
            // The value is masked to a long so the 32-bit lifetime prints as unsigned.
            Debug.println("ticket_lifetime: " + (ticketLifetime & 0xFFFFFFFFL));
            Debug.println("Ticket", ticket, true);
        }
    }
}
