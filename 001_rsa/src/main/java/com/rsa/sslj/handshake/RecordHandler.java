package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public interface RecordHandler
{
    TlsExtensionType getExtensionType();
    
    void writeBuffer(final ByteBuffer buffer);
    
    int getEncodedLength();
    
    void decode(final byte[] bytes);
    
    byte[] getBytes();
    
    boolean acceptMessage(final HandshakeType type);
    
    void setVersion(final ProtocolVersion version);
}
