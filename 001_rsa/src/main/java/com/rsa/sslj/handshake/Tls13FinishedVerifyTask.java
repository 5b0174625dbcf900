/*
 * Shared check for received TLS 1.3 Finished messages. Subclasses keep the parsed Finished and
 * call verifyFinished with the peer's traffic secret. The method recomputes the verify data
 * through Tls13KeySchedule and throws an alert when it does not match.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteUtil;

import java.security.GeneralSecurityException;

/**
 * Base of the tasks that check a received TLS 1.3 Finished message.
 */
public abstract class Tls13FinishedVerifyTask extends HandshakeAdapter {

    /**
     * The parsed message given by the subclass constructor; its verify data is read only in
     * verifyFinished.
     */
    protected final Finished finished;

    protected Tls13FinishedVerifyTask(Finished finished) {
        this.finished = finished;
    }

    /**
     * Compares the received verify data with HMAC(finished key of baseKey, transcript hash) in
     * constant time. The transcript must not yet hold the Finished message itself.
     */
    protected void verifyFinished(HandshakeContext context, SSLContextImpl sslContext, byte[] baseKey) {
        byte[] expected;
        try {
            expected = Tls13KeySchedule.computeFinishedVerifyData(context, HandshakeUtil.getJceProvider(sslContext),
                    context.getCipherSuite().getHashAlgorithm(), baseKey,
                    HandshakeUtil.computeTranscriptHash(context, sslContext));
        } catch (GeneralSecurityException e) {
            // Failures while computing the expected value count as internal errors; only a missing
            // or mismatched verify data gets decrypt_error.
            throw new AlertException("Error calculating the Finished verification data", e, AlertDescription.INTERNAL_ERROR);
        }
        // A null verify data is refused before the comparison, so constantTimeEquals always
        // receives two arrays.
        if (this.finished.getVerifyData() == null
                || !ByteUtil.constantTimeEquals(expected, this.finished.getVerifyData())) {
            throw new AlertException("Finished message verification failed", AlertDescription.DECRYPT_ERROR);
        }
    }
}
