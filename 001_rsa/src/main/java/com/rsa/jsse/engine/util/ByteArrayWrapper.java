package com.rsa.jsse.engine.util;

import java.util.Arrays;

/**
 * Wraps a byte array, providing a suitable hashCode and equals implementation
 * for use with Maps etc.
 */
public class ByteArrayWrapper {

    /**
     * The array is not copied. Changing its contents while the wrapper is a map key changes its
     * hash.
     */
    private final byte[] bytes;

    /**
     * Constructor
     * 
     * @param bytes the wrapped byte array
     */
    public ByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @return a defensive copy of the byte array
     */
    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public int hashCode() {
        // A null array hashes to 0 and equals only another wrapper whose array is null.
        if (bytes == null) {
            return 0;
        }

        int hash = 1;
        // Bytes are signed here. For example, {1, 2} gives (1*17+1)*17+2 = 308.
        for (int i = 0; i < bytes.length; i++)
            hash = hash * 17 + bytes[i];

        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // Comparing classes keeps a subclass instance from equalling a plain wrapper.
        if (getClass() != o.getClass())
            return false;
        ByteArrayWrapper other = (ByteArrayWrapper) o;
        return Arrays.equals(bytes, other.bytes);
    }

}
