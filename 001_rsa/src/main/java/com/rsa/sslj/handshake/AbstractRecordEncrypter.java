/*
 * Gives record encrypters one encrypt entry point around the subclass hooks encryptRecord and
 * getOverhead. encrypt checks that dest can take a full record and trims the gathered input to one
 * record's plaintext by lowering one buffer's limit. After optional logging it calls encryptRecord
 * directly when everything is array-backed, or else goes through encryptCopied, which stages data
 * in scratchBuffer and outputBuffer. The trimmed limit is put back in a finally block. A
 * GeneralSecurityException becomes an INTERNAL_ERROR alert, and reset sets the finished flag that
 * isBlocked reports.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ByteBuffers;
import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Base class for record encrypters. Limits the plaintext to the maximum
 * fragment length and defers the encryption of the record to subclasses.
 */
public abstract class AbstractRecordEncrypter implements RecordEncrypter {
    /**
     * Default cap of 16384 plaintext bytes per record. setMaxFragment replaces it; scratchBuffer
     * keeps the size it was given here.
     */
    private int maxFragmentLength = 16384;
    /**
     * Set only by reset; nothing here clears it.
     */
    private boolean finished;
    private final ByteBuffer scratchBuffer = ByteBuffer.allocate(maxFragmentLength);
    /**
     * encrypt requires dest to have at least this many bytes remaining before it encrypts
     * anything.
     */
    private final ByteBuffer outputBuffer = ByteBuffer.allocate(SSLEngineImpl.MAX_ENCRYPTED_LENGTH);

    @Override
    public int encrypt(ContentType type, ByteBuffer recordData, TlsRecord dest) {
        // A single buffer becomes a one-element array with s = 0 and l = 1.
        return encrypt(type, new ByteBuffer[] { recordData }, 0, 1, dest);
    }

    @Override
    public int encrypt(ContentType type, ByteBuffer[] recordData, int s,
            int l, TlsRecord dest) {

        // Rejected before any input is consumed or trimmed, so a too-small dest leaves the
        // caller's buffers untouched.
        if (dest.getBuffer().remaining() < outputBuffer.capacity()) {
            throw new IllegalArgumentException(
                    "Ciphertext too small for encrypter");
        }
        // A long, so the sum over many buffers cannot overflow an int.
        long inputBytesRemaining = 0;
        // -1 means no buffer limit was lowered.
        int limitToRestore = -1;
        // Plaintext per record is capped at the fragment limit minus subclass overhead, e.g. 16384
        // - 0 = 16384 for the encrypters here.
        int maxRecordData = maxFragmentLength - getOverhead();
        // If the total stays below the cap, the loop ends without a break, l is unchanged and
        // every buffer goes into this record.
        for (int i = 0; i < l; i++) {
            ByteBuffer lastBuffer = recordData[s + i];
            inputBytesRemaining += lastBuffer.remaining();
            // The buffer that reaches the cap has its limit lowered by the excess, and later
            // buffers wait for the next record. E.g. cap 16384 with buffers of 10000 and 8000: the
            // second limit drops by 1616 and l becomes 2.
            if (inputBytesRemaining >= maxRecordData) {

                // A total exactly at the cap trims nothing but still cuts l.
                if (inputBytesRemaining > maxRecordData) {
                    limitToRestore = lastBuffer.limit();
                    lastBuffer.limit(lastBuffer.limit()
                            - (int) (inputBytesRemaining - maxRecordData));
                }
                // From here l counts only the buffers that go into this record.
                l = i + 1;
                break;

            }
        }

        ByteBuffer ciphertextSaved = null;
        if (Debug.isPacket()) {
            // The duplicate shares dest's bytes but keeps its own position, fixed at where this
            // record begins.
            ciphertextSaved = dest.getBuffer().duplicate();
        }

        int plaintextLength = 0;
        int result = -1;
        try {
            if (Debug.isPlainText()) {
                ByteBuffer tempBuffers[] = new ByteBuffer[l];
                for (int i = 0; i < l; i++) {
                    // Slices let the plaintext be read for the log without moving the caller's
                    // positions.
                    tempBuffers[i] = recordData[s + i].slice();
                }
                plaintextLength = (int) ByteBuffers.totalRemaining(tempBuffers, 0, tempBuffers.length);
                ByteBuffers.getAll(tempBuffers, 0, l, ByteBuffer
                        .wrap(new byte[plaintextLength]));
            }

            // encryptRecord gets the caller's buffers only when inputs and dest are all
            // array-backed. Otherwise encryptCopied stages them through heap buffers.
            if (ByteBuffers.allHaveArrays(recordData, s, l)
                    && dest.getBuffer().hasArray()) {

                // The returned count is also taken as the ciphertext length read back for the
                // packet log below.
                result = encryptRecord(type, recordData, s, l, dest);

            } else {

                result = encryptCopied(type, recordData, s, l, dest);

            }

        } catch (GeneralSecurityException gse) {

            // 80: internal_error alert
            throw new AlertException(gse, AlertDescription.INTERNAL_ERROR);

        } finally {
            // The trimmed limit is restored even if encryption throws, so the caller still sees
            // the bytes not yet sent.
            if (limitToRestore >= 0) {
                // l was cut to i + 1, so the last buffer of this record is the one that was
                // trimmed.
                recordData[s + l - 1].limit(limitToRestore);
            }
        }
        if (ciphertextSaved != null) {
            // The duplicate's position is where the record starts, so limiting it to dest's
            // current position bounds the bytes just written.
            ciphertextSaved.limit(dest.getBuffer().position());
            byte[] ciphertext = new byte[result];
            ciphertextSaved.get(ciphertext);
            Debug.println("***ENCRYPT: Ciphertext (" + ciphertext.length + ")", ciphertext, true);
        }

        return result;
    }

    protected abstract int encryptRecord(ContentType type,
            ByteBuffer[] recordData, int s, int l, TlsRecord dest)
            throws GeneralSecurityException;

    /**
     * Copies non-array input into scratchBuffer and routes output through outputBuffer, so
     * encryptRecord always works on array-backed buffers.
     */
    private int encryptCopied(ContentType type, ByteBuffer[] recordData, int s,
            int l, TlsRecord dest)
            throws GeneralSecurityException {
        ByteBuffer[] data;
        if (ByteBuffers.allHaveArrays(recordData, s, l)) {
            // Array-backed input is used as is even when only dest lacks an array.
            data = recordData;
        } else {
            // Reset to the full fragment size. The input has already been trimmed to at most that
            // many bytes.
            scratchBuffer.limit(maxFragmentLength);
            scratchBuffer.rewind();
            ByteBuffers.getAll(recordData, s, l, scratchBuffer);
            scratchBuffer.flip();
            data = new ByteBuffer[] { scratchBuffer };
            // s and l now describe the one-element array holding the gathered plaintext.
            s = 0;
            l = 1;
        }
        int result;
        if (dest.getBuffer().hasArray()) {

            result = encryptRecord(type, data, s, l, dest);

        } else {
            // The record is built in outputBuffer, then flipped and copied into dest along with
            // its content type.
            outputBuffer.clear();
            TlsRecord tempDest = new TlsRecord(outputBuffer);
            result = encryptRecord(type, data, s, l, tempDest);

            tempDest.getBuffer().flip();

            // The content type that encryptRecord set on the temporary record is carried to the
            // caller's record.
            dest.setContentType(tempDest.getContentType());

            // Fits because encrypt already required dest to have outputBuffer's capacity
            // remaining.
            dest.getBuffer().put(tempDest.getBuffer());
        }
        return result;
    }

    @Override
    public void setMaxFragment(int maxFragmentLength) {
        // Takes effect on the next encrypt: with setMaxFragment(512) and zero overhead, a record
        // carries at most 512 plaintext bytes.
        this.maxFragmentLength = maxFragmentLength;
    }

    /**
     * Subtracted from the fragment cap for each record.
     */
    public abstract int getOverhead();

    @Override
    public boolean isDone() {

        return false;
    }

    @Override
    public void reset() {
        finished = true;
    }

    @Override
    public boolean isBlocked() {
        // True once reset has run.
        return finished;
    }

}
