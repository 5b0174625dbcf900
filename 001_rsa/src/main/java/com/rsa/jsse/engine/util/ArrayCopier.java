/*
 * Null-preserving array copies: each overload returns null for null input and otherwise a clone,
 * so writes to the copy never reach the caller's array.
 */
package com.rsa.jsse.engine.util;

/**
 * This is a utility class for copying arrays.
 * 
 */
public final class ArrayCopier {
    private ArrayCopier() {
    }

    public static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }

    /**
     * Copies each row as well as the outer array, so the result shares no byte storage with the
     * input; null rows stay null.
     */
    public static byte[][] copy(byte[][] in) {
        if (in == null) {
            return null;
        }

        byte[][] out = new byte[in.length][];
        for (int i = 0; i < in.length; i++) {
            out[i] = copy(in[i]);
        }
        return out;
    }

    public static short[] copy(short[] data) {
        return data == null ? null : data.clone();
    }

    public static int[] copy(int[] data) {
        return data == null ? null : data.clone();
    }

    public static long[] copy(long[] data) {
        return data == null ? null : data.clone();
    }

    public static char[] copy(char[] data) {
        return data == null ? null : data.clone();
    }

    public static String[] copy(String[] data) {
        return data == null ? null : data.clone();
    }

}
