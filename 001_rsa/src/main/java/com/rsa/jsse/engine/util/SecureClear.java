/*
 * Overwrites primitive arrays with zeros by copying from fixed zero arrays, which are only ever
 * read, in chunks no larger than each source array. Every method returns quietly on a null array,
 * and clearAll applies the byte clear to each row of a two-dimensional array.
 */
package com.rsa.jsse.engine.util;

public final class SecureClear {

    private SecureClear() { }

    /**
     * Each clear copies at most this many elements per arraycopy, so these lengths cap the chunk
     * size but not the size of array that can be cleared.
     */
    private static final byte[] zeroBytes = new byte[1024];
    private static final short[] zeroShorts = new short[512];
    private static final int[] zeroInts = new int[256];
    private static final long[] zeroLongs = new long[128];
    private static final char[] zeroChars = new char[512];

    public static void clear(byte[] data) {
        if (data == null) {
            return;
        }
        clearRange(data, 0, data.length);
    }

    /**
     * Zeroes indices from begin inclusive to end exclusive; an end at or before begin writes
     * nothing, and a range outside the array makes arraycopy throw IndexOutOfBoundsException.
     */
    public static void clearRange(byte[] data, int begin, int end) {
        if (data == null) {
            return;
        }

        int limit = end;
        int index = begin;

        while (true) {
            // Example: clearing 2500 bytes copies chunks of 1024, 1024 and 452, then chunk reaches
            // 0 and the loop stops.
            int chunk = limit - index;
            if (chunk <= 0) {
                break;
            }
            if (chunk > zeroBytes.length) {
                chunk = zeroBytes.length;
            }
            System.arraycopy(zeroBytes, 0, data, index, chunk);
            index += chunk;
        }
    }

    public static void clearAll(byte[][] bytes) {
        if (bytes == null) {
            return;
        }

        // Null rows are skipped because clear returns on null.
        for (int index = 0; index < bytes.length; index++) {
            SecureClear.clear(bytes[index]);
        }
    }

    /**
     * The short, int, long and char overloads repeat the byte loop over the whole array, with
     * chunk caps of 512, 256, 128 and 512 elements.
     */
    public static void clear(short[] data) {
        if (data == null) {
            return;
        }

        int limit = data.length;
        int index = 0;

        while (true) {
            int chunk = limit - index;
            if (chunk <= 0) {
                break;
            }
            if (chunk > zeroShorts.length) {
                chunk = zeroShorts.length;
            }
            System.arraycopy(zeroShorts, 0, data, index, chunk);
            index += chunk;
        }
    }

    public static void clear(int[] data) {
        if (data == null) {
            return;
        }

        int limit = data.length;
        int index = 0;

        while (true) {
            int chunk = limit - index;
            if (chunk <= 0) {
                break;
            }
            if (chunk > zeroInts.length) {
                chunk = zeroInts.length;
            }
            System.arraycopy(zeroInts, 0, data, index, chunk);
            index += chunk;
        }
    }

    public static void clear(long[] data) {
        if (data == null) {
            return;
        }

        int limit = data.length;
        int index = 0;

        while (true) {
            int chunk = limit - index;
            if (chunk <= 0) {
                break;
            }
            if (chunk > zeroLongs.length) {
                chunk = zeroLongs.length;
            }
            System.arraycopy(zeroLongs, 0, data, index, chunk);
            index += chunk;
        }
    }

    public static void clear(char[] data) {
        if (data == null) {
            return;
        }

        int limit = data.length;
        int index = 0;

        while (true) {
            int chunk = limit - index;
            if (chunk <= 0) {
                break;
            }
            if (chunk > zeroChars.length) {
                chunk = zeroChars.length;
            }
            System.arraycopy(zeroChars, 0, data, index, chunk);
            index += chunk;
        }
    }
}
