/*
 * Ends a handshake: clears the handshaking flag and transcript, stamps the session's last-access
 * time and keeps that session to resume.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.GrowableBuffer;

public abstract class HandshakeResetTask extends HandshakeAdapter {

    @Override
    public void execute(HandshakeContext hc, RecordLayer recordLayer,
            SSLContextImpl config) {
        hc.setHandshaking(false);
        hc.setTranscript((GrowableBuffer) null);
        hc.getSession().setLastAccessedTime(System.currentTimeMillis());
        hc.setSessionToResume(hc.getSession());
    }

}
