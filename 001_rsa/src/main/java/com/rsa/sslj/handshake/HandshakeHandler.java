package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;
import java.util.List;

public interface HandshakeHandler extends Flushable
{
    void setFlags(final boolean primary, final boolean secondary);
    
    void configure(final List<ProtocolVersion> versions, final List<CipherSuite> suites, final boolean enabled);
    
    boolean isReady();
    
    SSLSessionImpl getFlight();
    
    void setWindow(final int offset, final int length);
    
    void sendData(final int type, final ByteBuffer data);
    
    void setFinished(final boolean finished);
}
