/*
 * Converts a long to base 62 with digits, then lowercase, then uppercase letters, most significant
 * digit first.
 */
package com.sysaren.linkme.lib.biswifi.util;

public class Base62 {
    private static char[] alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    public static String encode(long i) {
        if (i < 0L) {
            return "-" + encode(-i);
        }
        if (i < 62L) {
            return String.valueOf(alphabet[((int) i)]);
        }
        long rem = i % 62L;
        // Example: 125 is 2 × 62 + 1, so the result is "21".
        return encode(i / 62L) + alphabet[((int) rem)];
    }
}
