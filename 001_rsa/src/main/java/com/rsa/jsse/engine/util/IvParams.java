package com.rsa.jsse.engine.util;

import com.rsa.sslj.handshake.Flushable;

import javax.crypto.spec.IvParameterSpec;

public class IvParams extends IvParameterSpec implements Flushable {

    /* Dummy IV: we intend to get the actual IV through getIV. We use
     * this dummy value so we do not retain the actual bytes. */
    private static final byte[] placeholder = { 0 };

    private final byte[] iv; // We keep the original IV value to flush it later.

    public IvParams(byte[] iv) {
        // The superclass holds only the placeholder; getIV is overridden to return clones of the
        // private copy, which flush clears.
        super(placeholder);
        this.iv = iv.clone();
    }

    @Override
    public byte [] getIV(){
        return iv.clone();
    }

    @Override
    public void flush() {
        SensitiveDataCleaner.clear(iv);
    }
}
