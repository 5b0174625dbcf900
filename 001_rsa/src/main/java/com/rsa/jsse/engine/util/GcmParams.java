/*
 * GCM parameter spec that hands its superclass a one-byte placeholder and keeps its own copy of
 * the real IV. Callers read that IV through getInitializationVector or the packed convertToIV
 * form, and flush passes the copy to SensitiveDataCleaner.
 */
package com.rsa.jsse.engine.util;

import com.rsa.jsafe.provider.GCMParameterSpec;
import com.rsa.sslj.handshake.Flushable;

public class GcmParams extends GCMParameterSpec implements Flushable {

    /* Dummy IV: we intend to get the actual IV through convertToIV or
     * getInitializationVector. We use this dummy value so we do not
     * retain the actual bytes. */
    private static final byte[] placeholder = { 0 };

    private final byte[] iv;

    public GcmParams(byte[] iv) {
        super(placeholder);
        this.iv = iv.clone();
    }

    public GcmParams(byte[] iv, boolean copy) {
        super(placeholder, copy);
        this.iv = iv.clone();
    }

    public GcmParams(long tagLength, byte[] iv) {
        super(tagLength, placeholder);
        this.iv = iv.clone();
    }

    public GcmParams(int dataLength, long tagLength, byte[] iv) {
        super(dataLength, tagLength, placeholder);
        this.iv = iv.clone();
    }

    public GcmParams(long tagLength, byte[] iv, boolean copy) {
        super(tagLength, placeholder, copy);
        this.iv = iv.clone();
    }

    public GcmParams(int dataLength, long tagLength, byte[] iv, boolean copy) {
        super(dataLength, tagLength, placeholder, copy);
        this.iv = iv.clone();
    }


    /**
     * Packs tag length, authenticated-data length and IV into one array: byte 0 holds the low 8
     * bits of the tag length, bytes 1 to 8 are filled by ByteUtil.putLong, and the IV follows at
     * offset 9, so a 12-byte IV yields 21 bytes.
     */
    public byte[] convertToIV(){
        int ivOffset = 0;
        
        int ivLen = iv != null ? iv.length : 0;
        byte[] IV = new byte[9 + ivLen ];
        IV[0] = (byte) super.getTagLength();

        ByteUtil.putLong(super.getAuthenticatedDataLength(), IV, 1);
        
        if (ivLen != 0) {
            ivOffset = 9;
            System.arraycopy(iv, 0, IV, ivOffset, iv.length);
        }
                
        return IV;
    }

    /**
     * Returns a copy, so callers cannot change the stored IV.
     */
    public byte [] getInitializationVector(){

       return iv.clone();

    }

    @Override
    public void flush() {
        SensitiveDataCleaner.clear(iv);
    }
}
