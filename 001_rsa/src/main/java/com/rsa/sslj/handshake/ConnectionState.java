/*
 * Declares a state that can report completion or blocking and be reset.
 */
package com.rsa.sslj.handshake;

public interface ConnectionState
{
    boolean isDone();
    
    void reset();
    
    boolean isBlocked();
}
