/*
 * Converts between bytes and uppercase hexadecimal text, with string helpers built on the same
 * conversions.
 */
package com.chinamobile.app.lib.util;

import java.io.ByteArrayOutputStream;

import com.chinamobile.app.lib.inter.Constants;

public final class HexUtil {
    private static String HEX_CHARS = "0123456789ABCDEF";

    public static String bytesToHex(byte[] b) {
        StringBuilder buf = new StringBuilder(b.length << 1);
        for (int i = 0; i < b.length; i++) {
            // Masking before the shift drops sign extension, so byte 0xAB yields 'A' then 'B'.
            buf.append(HEX_CHARS.charAt((b[i] & 0xF0) >> 4));
            buf.append(HEX_CHARS.charAt(b[i] & (byte) 0x0F));
        }
        return buf.toString();
    }

    private static String charsToHex(String str) {
        String hex = "";
        for (int i = 0; i < str.length(); i++) {
            // No padding and lowercase digits: 'A' gives "41", but a tab gives "9".
            String next = Integer.toHexString(str.charAt(i));
            hex += next;
        }
        return hex;
    }

    private static String hexToUtf8(String hex) {
        // An odd trailing character is dropped, and a pair that fails to parse leaves its byte as
        // 0.
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            try {
                bytes[i] = (byte) (Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16) & 0xFF);
            } catch (Exception e) {
                if (Constants.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        try {
            hex = new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If UTF-8 decoding fails, the input hex is returned unchanged.
        return hex;
    }

    private static String stringToHex(String str) {
        return HexUtil.bytesToHex(str.getBytes());
    }

    private static String hexToString(String hex) {
        return new String(hexToBytes(hex));
    }

    public static byte[] hexToBytes(String hex) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(hex.length() / 2);

        for (int i = 0; i < hex.length(); i += 2) {
            // Expects an even length of uppercase digits; an odd length makes charAt(i + 1) throw.
            bos.write((HEX_CHARS.indexOf(hex.charAt(i)) << 4 | HEX_CHARS.indexOf(hex.charAt(i + 1))));
        }

        return bos.toByteArray();
    }

}
