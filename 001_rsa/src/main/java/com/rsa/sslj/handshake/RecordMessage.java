/*
 * Contract for a record body that is read from and written to a ByteBuffer, with its length and
 * content type.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public interface RecordMessage
{
    void write(final ByteBuffer buffer);
    
    void read(final ByteBuffer buffer);
    
    int getBodyLength();
    
    int getContentType();
}
