package com.rsa.jsse.engine.util;

/**
 * Utility class for formatting debug data into a hex output format
 */

public final class HexDump {
    private HexDump() {
    }

    /**
     * Method that formats data into a hex dump. The data is formatted in a 16
     * byte data block aligned with one line of data representing one hex block.
     * 
     * @param str
     *            byte array containing the block of data to translate into hex
     * @param offset
     *            place where the data block starts in the array
     * @param len
     *            number of bytes of data in the data block
     * @return data in a hex dump format String
     */
    public static String hexDump(byte[] str, int offset, int len) {
        int pos;
        // Rows align to multiples of 16 of the array index. For offset 5 and len 20, rows cover
        // 0..31, with cells 0-4 and 25-31 left blank.
        int blockstart = offset - offset % 16;
        int blockend = offset + len;
        if (blockend % 16 != 0) {
            blockend = blockend - blockend % 16 + 16;
        }
        StringBuilder buf = new StringBuilder();
        buf.append("\n");
        StringBuilder charBlock = new StringBuilder("                ");

        for (pos = blockstart; pos < blockend; pos++) {
            if (pos % 16 == 0) {
                // The address is the absolute array index of the row start, masked to four hex
                // digits, so it wraps after 0xFFFF.
                int address = pos - pos % 16;
                buf.append("  ");
                buf.append(toPaddedHex(address, 4));
                buf.append(": ");
            }

            if (pos >= offset && pos < (offset + len)) {
                buf.append(toPaddedHex(str[pos], 2));
                buf.append(" ");
                // Printable ASCII appears in the side column; every other byte shows as '.'.
                if (str[pos] >= 32 && str[pos] < 127) {
                    charBlock.setCharAt(pos % 16, (char) str[pos]);
                } else {
                    charBlock.setCharAt(pos % 16, '.');
                }
            } else {
                buf.append("   ");
            }
            if ((pos + 1) % 16 == 0) {
                buf.append("[");
                buf.append(charBlock);
                buf.append("]\n");
                // The side column is blanked after each row so bytes from one row don't show in
                // the next.
                for (int temp = 0; temp < 16; temp++) {
                    charBlock.setCharAt(temp, ' ');
                }
            }
        }
        return buf.toString();
    }

    private static String toPaddedHex(int i, int block) {
        // Masking to block hex digits handles negative bytes: -1 with block 2 gives "ff". Short
        // results are zero-padded: 10 with block 4 gives "000a".
        String s = Integer.toHexString(i & ((1 << (4 * block)) - 1));
        if (s.length() < block) {
            StringBuilder buf = new StringBuilder(s);
            for (int temp = 0; temp < (block - s.length()); temp++) {
                buf.insert(0, '0');
            }
            s = buf.toString();
        }
        return s;
    }

    /**
     * Method that formats data into a list of bytes
     * 
     * @param str
     *            data block to convert to a list of bytes
     * @return list of the bytes in the data
     */
    public static String toByteList(byte[] str) {
        return toByteList(str, 0, str.length);
    }

    /**
     * Method that formats data into a list of bytes
     * 
     * @param str
     *            byte array containing the block of data to translate into a
     *            list of byte values
     * @param offset
     *            place where the data block starts in the array
     * @param len
     *            number of bytes of data in the data block
     * @return list of the bytes in the data
     */
    public static String toByteList(byte[] str, int offset, int len) {
        // Null or empty arrays give "".
        if (str == null || str.length == 0) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < len - 1; i++) {
            // Values are printed unsigned, so -1 appears as 255.
            buf.append(str[i + offset] & 0xff);
            buf.append(", ");
        }
        buf.append(str[offset + len - 1] & 0xff);
        return buf.toString();
    }
}
