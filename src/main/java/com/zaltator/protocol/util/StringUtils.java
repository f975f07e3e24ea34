/*
 * Small string and byte helpers. Formatting goes to StringsUtils.formate, byte arrays become
 * space-separated two-digit hex, and subByte copies a range into a new array.
 */
package com.zaltator.protocol.util;

import com.zaltator.app.utils.StringsUtils;

public class StringUtils {

    public static String format(String fmt, Object... args) {
        return StringsUtils.formate(fmt, args);
    }

    public static String bytesToHexString(byte[] bytes) {
        // A null array gives an empty string.
        if (bytes == null) return "";
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Each byte gets a trailing space that is trimmed at the end: {0x0A, 0xFF} gives "0A
            // FF".
            builder.append(String.format("%02X ", b));
        }
        return builder.toString().trim();
    }

    public static byte[] subByte(byte[] src, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(src, start, result, 0, length);
        return result;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
