package com.rsa.jsse.engine.util;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

public abstract class ByteUtil {

    private ByteUtil() {
    }

    /**
     * Used for converting a buffer to a Hex string
     * 
     * @param buf
     *            The byte array
     * @param offset
     *            The offset into the array to start
     * @param len
     *            The number of bytes
     * @return A string with the HEX values
     */
    public static String toHex(byte[] buf, int offset, int len) {
        StringBuffer ret = new StringBuffer(len * 2);
        for (int i = 0; i < len; i++) {
            // High nibble first, in lowercase. For example, byte 0xAB gives "ab"; the mask
            // discards sign extension.
            int tmp = buf[i + offset] >>> 4 & 0x0F;
            ret.append(Character.forDigit(tmp, 16));
            tmp = buf[i + offset] & 0x0F;
            ret.append(Character.forDigit(tmp, 16));
        }
        return ret.toString();
    }

    /**
     * Used for converting a buffer to a Hex string
     * 
     * @param buf
     *            The byte array
     * @return A string with the HEX values
     */
    public static String toHex(byte[] buf) {
        return toHex(buf, 0, buf.length);
    }

    /**
     * Converts a byte array into an Integer
     * 
     * @param tmp
     *            The byte array to convert
     * @return The integer
     */
    public static Integer toInteger(byte[] tmp) {
        // Same value as toInt, boxed.
        return toInt(tmp, 0, tmp.length);
    }

    /**
     * Converts a byte array into an Int
     * 
     * @param tmp
     *            The byte array to convert
     * @return The integer
     */
    public static int toInt(byte[] tmp) {
        return toInt(tmp, 0, tmp.length);
    }

    /**
     * Converts a byte array into an Int
     * 
     * @param tmp
     *            The byte array to convert
     * @param offset
     *            to where to start converting
     * @param length
     *            bytes to go into Integer
     * @return The integer
     */
    public static int toInt(byte[] tmp, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Big-endian. {1, 2} gives 258. With more than four bytes, only the last four survive
            // the shifts.
            value = (value << 8) + (tmp[i + offset] & 0x000000FF);
        }
        return value;
    }

    /**
     * Strips the sign bit of a BigInteger and removes it if we get a leading
     * zero.
     * 
     * @param bi
     *            The BigInteger in question
     * @return The byte array with the sign bit removed
     */
    public static byte[] stripSign(BigInteger bi) {
        byte[] tmp = bi.toByteArray();
        // toByteArray adds a 0x00 byte when a positive value's top bit is set. For example, 255 is
        // {0x00, 0xFF} and becomes {0xFF}.
        if (tmp[0] != 0) {
            return tmp;
        }
        // Zero stays as the single byte {0}. Negative values never start with 0x00 and are
        // returned unchanged.
        if (tmp.length == 1) {
            return tmp;
        }
        byte[] ret = new byte[tmp.length - 1];
        System.arraycopy(tmp, 1, ret, 0, ret.length);
        return ret;
    }

    /**
     * Puts a long into an array in byte form starting at the offset specified.
     * 
     * @param tmp
     *            The long you want converted
     * @param buf
     *            The buffer you want it placed into
     * @param off
     *            If you want it placed into a sub byte array.
     */
    public static void putLong(long tmp, byte[] buf, int off) {
        // Big-endian into buf[off..off+7], so buf needs at least off+8 bytes.
        buf[off] = (byte) (tmp >> 56);
        buf[off + 1] = (byte) (tmp >> 48);
        buf[off + 2] = (byte) (tmp >> 40);
        buf[off + 3] = (byte) (tmp >> 32);
        buf[off + 4] = (byte) (tmp >> 24);
        buf[off + 5] = (byte) (tmp >> 16);
        buf[off + 6] = (byte) (tmp >> 8);
        buf[off + 7] = (byte) tmp;
    }

    /**
     * Converts a long into a new 8 byte array, most significant byte first.
     * 
     * @param tmp
     *            The long you want converted
     */
    public static byte[] toBytes(long tmp) {
        byte[] ret = new byte[8];
        putLong(tmp, ret, 0);
        return ret;
    }

    /**
     * Concatenates two byte arrays by sticking one after the other and returns
     * the result.
     * 
     * @param a
     * @param b
     * @return An array c where
     *         {@code c[i] = a[i] for (i = 0; i < a.length); c[i] = b[i - a.length] for (i = a.length; i < a.length + b.length)}
     */
    public static byte[] concat(byte[] a, byte[] b) {
        // Neither array may be null.
        byte[] ret = new byte[a.length + b.length];
        System.arraycopy(a, 0, ret, 0, a.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }

    /**
     * Helper to convert an Object[] array into a String[] array with every
     * element converted to a string.
     * 
     * 
     * @param arr
     *            the array to convert
     * @return a String[] array representing the arr, or null if arr is null
     */
    public static String[] toStringArray(Object[] arr) {
        if (arr == null) {
            return null;
        }
        // Arrays.asList wraps the array without copying it.
        return toStringArray(Arrays.asList(arr));
    }

    /**
     * Helper to convert an Collection<?> collection into a String[] array with
     * every element converted to a string.
     * 
     * 
     * @param col
     *            the collection to convert
     * @return a String[] array representing the collection, or null if col is
     *         null
     */
    public static String[] toStringArray(Collection<?> col) {
        if (col == null) {
            return null;
        }
        String[] ret = new String[col.size()];
        int i = 0;
        for (Object o : col) {
            // A null element throws NullPointerException.
            ret[i++] = o.toString();
        }
        return ret;
    }

    private static final byte[] DOWNGRADE_SENTINEL =  new byte[] { (byte) 'D', (byte) 'O', (byte) 'W', (byte) 'N',
                                         (byte) 'G', (byte) 'R', (byte) 'D', (byte) 1 };

    /**
     * Returns the shared array itself, so a caller that writes to it changes it for every later
     * caller.
     */
    public static byte[] getDowngradeSentinel() {
        return DOWNGRADE_SENTINEL;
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
