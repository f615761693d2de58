package com.evtatix.wifisdk.connect.woyun;

import java.io.ByteArrayOutputStream;

public class HexUtil
{
    private static String hexChars = "0123456789ABCDEF";

    /**
     * Converts the hex representation to bytes.
     *
     * @param hi high nibble (7-4 of the byte)
     * @param lo low nibble (3-0 of the byte)
     */
    private static byte combineNibbles(String hi, String lo) {
        // Each nibble is prefixed with "0x" before decoding
        return (byte) (((Byte.decode(new StringBuilder("0x").append(hi).toString()).byteValue() << 4)) | (Byte.decode(
                new StringBuilder("0x").append(lo).toString()).byteValue()));
    }

    /**
     * Converts each char to their hex representation, and concatenates
     * them to form a String.
     *
     * @param s the plain string
     * @return the hex character string
     */
    public static String charsToHex(String s) {
        String hex = "";
        for (int i = 0; i < s.length(); ++i) {
            hex = hex + Integer.toHexString(s.charAt(i));
        }
        return hex;
    }

    /**
     * Converts each byte to their hex representation, and concatenates
     * them to form a String.
     *
     * @param bytes the bytes to be converted
     * @return the hex character string
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i) {
            sb.append(hexChars.charAt((bytes[i] & 0xF0) >> 4));
            sb.append(hexChars.charAt((bytes[i] & 0x0F) >> 0));
        }
        return sb.toString();
    }

    public static String hexToUtf8(String hexString) {
        String text = hexString;
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            try {
                bytes[i] = (byte) (Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16) & 0xff);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            text = new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Transforms a String into its hex representation.
     *
     * @param text the String to be converted
     * @return The corresponding hex characters
     */
    public static String stringToHex(String text) {
        // String to byte, then byte to hex
        return bytesToHex(text.getBytes());
    }

    /**
     * Converts hex characters to their equivalent String.
     *
     * @param hex the hex characters
     * @return the transformed String
     */
    public static String hexToString(String hex) {
        return new String(HexUtil.hexToBytes(hex));
    }

    /**
     * Converts hex characters to bytes.
     *
     * @param hex the hex characters
     * @return the output bytes
     */
    public static byte[] hexToBytes(String hex) {
        int n = hex.length();
        ByteArrayOutputStream output = new ByteArrayOutputStream(n / 2);
        for (int i = 0; i < n; i = i + 2) {
            output.write((hexChars.indexOf(hex.charAt(i)) << 4) | hexChars.indexOf(hex.charAt(i + 1)));
        }
        return output.toByteArray();
    }

    /**
     * Converts a hex string into the corresponding byte array.
     *
     * @param hexString the hex bytes
     * @return the byte array
     */
    public static byte[] parseHexBytes(String hexString) {
        char[] hexArray = hexString.toCharArray();
        byte[] bytes = new byte[(hexArray.length / 2)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = combineNibbles(hexString.substring(i * 2, i * 2 + 1), hexString.substring(i * 2 + 1, i * 2 + 1 + 1));
        }
        return bytes;
    }
}
