/*
 * Turns byte arrays into hex text; an empty array gives an empty string.
 */
package com.midetor.essley_zen.util;

public class Utils {

    /**
     * Two uppercase hex digits a byte, joined by separator: {0x01, 0x2A} with "" gives "012A".
     */
    public static String formatHexString(byte[] bytes, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            // The & 0xFF mask keeps a negative byte to two digits: (byte) 0xF0 prints F0.
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }
}
