package com.sg2.commons.lib.crypto;

/**
 * Reads hexadecimal text, in either letter case, e.g. "0aFF" gives {0x0a, 0xff}. Writing is done by
 * CipherUtils.bytesToHex.
 */
public final class Hex {
    private Hex() {
    }

    public static byte[] decode(String hex) {
        // Checked first, so the loop below never reads past the end of the text.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit also accepts non-ASCII Unicode digits, such as full-width ones, and
            // decodes them by their value.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit in: " + hex);
            }
            // high 0xa and low 0xf give 0xaf; the cast keeps the low 8 bits.
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }
}
