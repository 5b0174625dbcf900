package com.rsa.jsse.engine.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ByteUtil2 {

    private ByteUtil2() { }

    private static final byte[] MARKER =  new byte[] { (byte) 'D', (byte) 'O', (byte) 'W', (byte) 'N',
                                         (byte) 'G', (byte) 'R', (byte) 'D', (byte) 1 };

    /**
     * Returns the shared array itself, so a caller that writes to it changes it for every later
     * caller.
     */
    public static byte[] getMarker() {
        return MARKER;
    }

    private static final int VENDOR_UNKNOWN = -1;
    private static final int VENDOR_SUN = 0;
    private static final int VENDOR_IBM = 1;

    private static final int vendor;

    static {
        // Lowercased with the default locale; a "sun" prefix or an "ibm" substring decides the
        // vendor, otherwise unknown.
        String vendorString = System.getProperty("java.vendor").toLowerCase();
        if (vendorString.startsWith("sun")) {
            vendor = VENDOR_SUN;
        } else if (vendorString.contains("ibm")) {
            vendor = VENDOR_IBM;
        } else {
            vendor = VENDOR_UNKNOWN;
        }
    }

    public static boolean isSunVendor() {
        return vendor == VENDOR_SUN;
    }

    /**
     * Exits at the first mismatch, so timing depends on the data.
     */
    public static boolean bytesEqual(byte[] x, byte[] y) {
        /* Do not use this method if constant-time execution is needed. */
        return rangeEqual(x, 0, x.length, y, 0, y.length);
    }

    public static boolean rangeEqual(byte[] x, int offsetX, int lengthX, byte[] y, int offsetY, int lengthY) {
        // Two nulls are equal; one null is not. Bytes are compared from the end of each range
        // toward its start.
        if (x == null || y == null) {
            return (x == null && y == null);
        }
        if (lengthX != lengthY) {
            return false;
        }
        for (int i = lengthX - 1; i >= 0; i--) {
            if (x[offsetX + i] != y[offsetY + i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean constantTimeEquals(byte[] x, byte[] y) {
        /* Do not use this method if non-constant-time execution is acceptable. */
        return constantTimeRangeEquals(x, 0, x.length, y, 0, y.length);
    }

    /**
     * Lengths are checked up front and return early; only the content loop runs the same number of
     * steps whatever the data.
     */
    public static boolean constantTimeRangeEquals(byte[] x, int offsetX, int lengthX, byte[] y, int offsetY, int lengthY) {
        /* Do not use this method if non-constant-time execution is acceptable. */
        if (x == null || y == null) {
            return (x == null && y == null);
        }
        if (lengthX != lengthY) {
            return false;
        }
        /* Avoid early breaks. Accumulate all differences. */
        int diff = 0;
        for (int i = 0; i < lengthX; i++) {
            diff |= (x[offsetX + i] ^ y[offsetY + i]);
        }
        /* Equal only when there are no differences. */
        return (diff == 0);
    }

    public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * A new SimpleDateFormat per call, since that class is not thread-safe; the time is in the
     * default zone.
     */
    public static String currentTimestamp() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_PATTERN);
        return sdf.format(calendar.getTime());
    }

    /* Strips leading 0x00 bytes, such as the sign byte of a BigInteger encoding. */
    public static byte[] stripLeadingZeros(byte[] a) {
        // The last byte is always kept, even if it is 0x00.
        int i, nbytes = 0;
        // The last byte is never counted. {00 00 7F} gives {7F}, {00 00} gives {00}, and an empty
        // array comes back as is.
        for (i = 0; i < (a.length - 1); i++) {
            if (a[i] == 0) {
                nbytes++;
            } else {
                break;
            }
        }
        // With nothing stripped, the same array is returned, not a copy.
        if (nbytes == 0) {
            // No modification.
            return a;
        } else {
            // Modification. Cannot be empty, because at least the last byte is kept.
            byte[] result = new byte[a.length - nbytes];
            System.arraycopy(a, nbytes, result, 0, result.length);
            return result;
        }
    }

}
