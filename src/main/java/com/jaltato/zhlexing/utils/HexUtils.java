/*
 * Parses hex text into bytes, two characters per byte.
 */
package com.jaltato.zhlexing.utils;

public class HexUtils {
    /**
     * "0A1b" gives {0x0A, 0x1B}. An odd last character is dropped; null or empty gives an empty
     * array.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // A non-hex pair such as "zz" makes parseInt throw NumberFormatException; "ff" parses
            // to 255 and casts to -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
