/*
 * Converts bytes to standard Base64 text with "=" padding, and back through a private decoder
 * driven by a 256-entry lookup table filled in the static initializer. Encoding packs each group
 * of three bytes into 24 bits and emits four characters.
 */
package com.chinamobile.app.lib.util;

public final class Base64 {
    /**
     * Index 64 is the padding character, which encode uses for missing bytes.
     */
    private static char[] ALPHABET = null;
    private static byte[] DECODE_TABLE = null;

    static {
        Base64.ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
        Base64.DECODE_TABLE = new byte[256];
        for (int i = 0; i < 256; ++i) {
            // -1 marks characters the decoder skips, including the padding character and
            // whitespace.
            Base64.DECODE_TABLE[i] = -1;
        }

        for (int i = 65; i <= 90; ++i) {
            Base64.DECODE_TABLE[i] = (byte) (i - 65);
        }

        for (int i = 97; i <= 122; ++i) {
            Base64.DECODE_TABLE[i] = (byte) (i - 97 + 26);
        }

        for (int i = 48; i <= 57; ++i) {
            Base64.DECODE_TABLE[i] = (byte) (i - 48 + 52);
        }

        Base64.DECODE_TABLE[43] = 62;
        Base64.DECODE_TABLE[47] = 63;
    }

    public static String encode(byte[] data) {
        // Four characters for each started group of three bytes: 1 byte gives 4 characters, and 4
        // bytes give 8.
        char[] out = new char[(data.length + 2) / 3 << 2];
        int i = 0;
        for (int index = 0; i < data.length; i += 3, index += 4) {
            boolean quad = false;
            boolean trip = false;
            int val = 255 & data[i];
            val <<= 8;

            if (i + 1 < data.length) {
                val |= data[i + 1] & 255;
                trip = true;
            }

            val <<= 8;

            if (i + 2 < data.length) {
                val |= (data[i + 2] & 255);
                quad = true;
            }

            // Example with one input byte: trip and quad stay false, so the last two characters
            // are padding.
            out[index + 3] = ALPHABET[quad ? val & 63 : 64];
			val >>= 6;
			out[index + 2] = ALPHABET[trip ? val & 63 : 64];
			val >>= 6;
			out[index + 1] = ALPHABET[val & 63];
			val >>= 6;
			out[index] = ALPHABET[val & 63];
        }
        return new String(out);
    }

    private static String decode(char[] data) {
        // Length comes from the character count, minus one for each trailing "=": "QQ==" gives 3,
        // then 2, then 1 byte.
        int outputLen = (data.length + 3) / 4 * 3;

        if (data.length > 0 && data[data.length - 1] == '=') {
            --outputLen;
        }

        byte[] out = new byte[data.length > 1 && data[data.length - 2] == '=' ? outputLen - 1 : outputLen];
        int shift = 0;
        int accum = 0;
        int index = 0;
        int ix = 0;

        while (ix < data.length) {
            int value = Base64.DECODE_TABLE[255 & data[ix]];

            if (value >= 0) {
                accum <<= 6;
                shift += 6;
                accum |= value;

                if (shift >= 8) {
                    shift -= 8;
                    // Emits a byte whenever at least 8 bits are buffered; leftover high bits stay
                    // in accum but are cut off by the byte cast.
                    out[index++] = (byte) (accum >> shift);
                }
            }
            ++ix;
        }
        if (index != out.length) {
            // Thrown when skipped characters make the decoded byte count differ from the
            // padding-based estimate.
            throw new RuntimeException("miscalculated data length!");
        } else {
            // Bytes become text with the platform default charset.
            return new String(out);
        }
    }
}
