package com.sg2.commons.lib.crypto;

/**
 * Byte helpers shared by the crypto classes.
 */
public final class CipherUtils {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private CipherUtils() {
    }

    /**
     * Lower-case hex, two digits per byte, the form the servers store MD5 sums in, e.g.
     * "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String bytesToHex(byte[] bytes) {
        // Two chars per byte; an empty array gives an empty string.
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xf after the shift drops the sign bits of a negative byte. For example,
            // (byte) 0xab gives the digits a and b.
            hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            hex[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(hex);
    }
}
