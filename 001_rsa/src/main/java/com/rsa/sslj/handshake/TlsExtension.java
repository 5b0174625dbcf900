/*
 * Contract for a TLS extension: its type, encoding, payload decoding, and which handshake messages
 * may carry it per version.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public interface TlsExtension
{
    TlsExtensionType getExtensionType();
    
    void writeBuffer(final ByteBuffer buffer);
    
    int getEncodedLength();
    
    void decode(final byte[] bytes);
    
    byte[] getBytes();
    
    boolean acceptMessage(final HandshakeType type);
    
    void setVersion(final ProtocolVersion version);
}
