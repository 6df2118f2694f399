/*
 * Formats bytes as hex text for logs, such as the frames BleCTools fails to send.
 */
package com.jaltato.zhlexing.utils;

public class ByteUtils {
    /**
     * Upper-case hex, two characters a byte: {0x0A, 0x1B} gives "0A1B"; null gives "".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // & 0xff stops sign extension: byte -1 prints FF.
                builder.append(String.format("%02X", b & 0xff));
            }
        }
        return builder.toString();
    }
}
