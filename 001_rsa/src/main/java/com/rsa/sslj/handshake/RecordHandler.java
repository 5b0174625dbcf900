package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public interface RecordHandler
{
    TlsExtensionType getType();
    
    void writeBuffer(final ByteBuffer buffer);
    
    int getPendingSize();
    
    void writeBytes(final byte[] bytes);
    
    byte[] getBytes();
    
    boolean acceptMessage(final HandshakeType type);
    
    void addExtension(final ProtocolVersion version);
}
