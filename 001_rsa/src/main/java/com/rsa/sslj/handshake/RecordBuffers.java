package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public interface RecordBuffers
{
    void putInput(final ByteBuffer buffer);
    
    void putOutput(final ByteBuffer buffer);
    
    int getInputLength();
    
    int getOutputLength();
}
