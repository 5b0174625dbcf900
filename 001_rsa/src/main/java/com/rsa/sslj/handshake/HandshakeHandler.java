/*
 * Declares the handshake operations a connection drives: client-auth and version/suite
 * configuration, status and resumable-session queries, and entry points for received alerts, typed
 * record data and key updates, plus Flushable's inherited members.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;
import java.util.List;

public interface HandshakeHandler extends Flushable
{
    void setClientAuth(final boolean want, final boolean need);
    
    void configure(final List<ProtocolVersion> versions, final List<CipherSuite> suites, final boolean enabled);
    
    boolean isHandshaking();
    
    SSLSessionImpl getSessionToResume();
    
    void alertReceived(final int level, final int description);
    
    void receiveData(final int type, final ByteBuffer data);
    
    void sendKeyUpdate(final boolean requestUpdate);
}
