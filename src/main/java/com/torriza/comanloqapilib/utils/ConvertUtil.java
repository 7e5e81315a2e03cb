/*
 * Turns byte arrays into upper-case hex text.
 */
package com.torriza.comanloqapilib.utils;

public class ConvertUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, no separators.
     */
    public static String ByteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // (byte)0xA5 is -91; (b >> 4) & 0x0f gives 10, so 'A', and b & 0x0f gives 5, making
            // "A5"; an empty array gives "".
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }
}
