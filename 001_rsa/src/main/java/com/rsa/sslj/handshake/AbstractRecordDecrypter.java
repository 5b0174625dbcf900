/*
 * Gives record decrypters one decrypt entry point around the subclass hook decryptRecord. decrypt
 * checks sizes and returns 0 for empty application data. It logs the ciphertext when packet
 * debugging is on, then calls decryptRecord directly when both buffers are array-backed. Otherwise
 * it goes through decryptIndirect, which stages data in copyBuffer and tempBuffer. A
 * GeneralSecurityException from either path becomes an INTERNAL_ERROR alert. setMaxFragment grows
 * the staging buffers, and reset sets the closed flag that isBlocked reports.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Shared decrypt path for record ciphers. Here decrypt turns one record into the plaintext
 * buffer.
 */
public abstract class AbstractRecordDecrypter implements RecordDecrypter {
    
    protected final static String DECRYPT_FAILED_MESSAGE =
        "Could not decrypt the TLS record ciphertext";
    
    // Holds the maximum declared plaintext length of a TLS record.
    protected int maxRecordLength = 16385;

    // This will handle the state of the decrypter as to whether it is closed.
    private boolean closed;

    /**
     * 16384 + 320 = 16704, so the default matches what setMaxFragment gives for a 16384-byte maximum.
     */
    private int bufferCapacity = 16704;
    /**
     * copyBuffer takes non-array ciphertext and tempBuffer takes plaintext bound for a non-array
     * output; every call reuses them, so an instance must decrypt one record at a time.
     */
    private ByteBuffer copyBuffer = ByteBuffer.allocate(bufferCapacity);
    private ByteBuffer tempBuffer = ByteBuffer.allocate(bufferCapacity);

    /**
     * Both bounds are SSLEngineImpl.MAX_ENCRYPTED_LENGTH (16704) and stay the same after setMaxFragment. The ciphertext must fit
     * the copy buffers, and the output must have room for a full record.
     */
    @Override
    public int decrypt(final TlsRecord ciphertextFragment, final ByteBuffer plaintextFragment) {
        // Input check and shortcircuit if possible
        if (ciphertextFragment.getBuffer().remaining() > SSLEngineImpl.MAX_ENCRYPTED_LENGTH) {
            // Both checks throw before any byte of either buffer is read or written.
            throw new IllegalArgumentException("Ciphertext too big for decrypter");
        }
        if (plaintextFragment.remaining() < SSLEngineImpl.MAX_ENCRYPTED_LENGTH) {
            throw new IllegalArgumentException("Plaintext too small for decrypter");
        }

        // Only empty application data skip decryption, so they use up no sequence number. Empty
        // records of any other type still go through decryptRecord.
        if (ciphertextFragment.getBuffer().remaining() == 0 &&
            ciphertextFragment.isApplicationData()) {
            // Nothing to decrypt
            return 0;
        }

        // The ciphertext is logged before decryption, so it appears even when decryptRecord then
        // fails.
        if (Debug.isPacket()) {
            byte[] slice = new byte[ciphertextFragment.getBuffer().remaining()];
            // slice copies the bytes without moving the record's position before decryption.
            ciphertextFragment.getBuffer().slice().get(slice);
            Debug.println(
                "***DECRYPT: Ciphertext ("
                    + slice.length
                    + ")",
                slice,
                true);
        }

        ByteBuffer pbuffer = null;
        if (Debug.isPlainText()) {
            // duplicate keeps the start position, so the decrypted range can be picked out
            // afterwards.
            pbuffer = plaintextFragment.duplicate();
        }
        
        int numDecrypted;
        try {
            // Array-backed buffers are passed straight through, and any other buffer goes through
            // copies.
            if (ciphertextFragment.getBuffer().hasArray() && plaintextFragment.hasArray()) {
                numDecrypted = decryptRecord(ciphertextFragment, plaintextFragment);
            } else {
                numDecrypted = decryptIndirect(ciphertextFragment, plaintextFragment);
            }
        } catch (GeneralSecurityException e) {
            // Failures that decryptRecord has not already turned into an alert, such as cipher
            // setup, become an alert here.
            throw new AlertException(e, AlertDescription.INTERNAL_ERROR);
        }
        if (Debug.isPlainText() && pbuffer != null) {
            // set limit to end of decrypted data
            pbuffer.limit(plaintextFragment.position());

            byte[] slice = new byte[numDecrypted];
            pbuffer.get(slice);
        }

        // Returns 0 for skipped empty application data, else whatever decryptRecord returned.
        return numDecrypted;
    }

    // Decrypts a TLS record. 
    protected abstract int decryptRecord(final TlsRecord ciphertextFragment,
                                                       final ByteBuffer plaintextFragment)
        throws GeneralSecurityException;

    // Decrypts through array-backed copies when a buffer is not array-backed.
    private int decryptIndirect(final TlsRecord in, final ByteBuffer out)
        throws GeneralSecurityException {
        TlsRecord inDirect;

        // Array-backed input is used as is, so only the side that lacks an array is copied.
        if (in.getBuffer().hasArray()) {
            inDirect = in;
        } else {
            // clear resets position and limit, so bytes left from an earlier record are
            // overwritten, not appended.
            copyBuffer.clear();
            // Consumes the caller's input, which must fit bufferCapacity or put overflows.
            copyBuffer.put(in.getBuffer());
            copyBuffer.flip();
            // The copy record starts with the caller's content type, and decryptRecord reads its
            // bytes from copyBuffer.
            inDirect = new TlsRecord(in.getContentType(), copyBuffer);
        }

        int bytes;

        if (out.hasArray()) {
            bytes = decryptRecord(inDirect, out);
        } else {
            tempBuffer.clear();
            // The subclass writes into tempBuffer from position 0; the flip then limits the copy
            // to the bytes it wrote.
            bytes = decryptRecord(inDirect, tempBuffer);
            tempBuffer.flip();
            // out must have room for every decrypted byte or put overflows.
            out.put(tempBuffer);
        }

        // A decrypter may change the content type of the copy, and that change is carried back to
        // the caller's record.
        if (in.getContentType() != inDirect.getContentType()) {
            in.setContentType(inDirect.getContentType());            
        }
        
        return bytes;
    }
    
    @Override
    public void setMaxFragment(int maxPlaintextLength) {
        // Stored for subclasses to read; nothing in this class checks it.
        this.maxRecordLength = maxPlaintextLength;

        // The buffers only grow and never shrink. 16384 gives 16704, the default, so nothing is
        // reallocated.
        int bufferLen = maxPlaintextLength + 320;
        
        // E.g. 32768 gives 33088, so both buffers are replaced by new empty ones; 512 gives 832
        // and the 16704-byte buffers stay.
        if (bufferLen > bufferCapacity) {
            bufferCapacity = bufferLen;
            copyBuffer = ByteBuffer.allocate(bufferCapacity);
            tempBuffer = ByteBuffer.allocate(bufferCapacity);
        }
    }

    @Override
    public boolean isDone() {
        // Always false in this class.
        return false;
    }

    @Override
    public void reset() {
        // Nothing here clears closed, so once reset the cipher stays blocked.
        closed = true;
    }

    @Override
    public boolean isBlocked() {
        // True only after reset.
        return closed;
    }
}
