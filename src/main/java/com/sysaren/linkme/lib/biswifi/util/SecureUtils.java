/*
 * Helpers for random digit codes, single-line Base64, and a SHA-1 hex digest over sorted strings,
 * plus thin wrappers that send des3 encode/decode and signature requests to the ILibSecureContract
 * singleton with a fixed key or signature type. The wrappers differ mainly in the key type they
 * pass (APP, APP_NEW, APP_CACHE or LINKME) and in how they treat null or empty input. Data must be
 * decrypted with the key type it was encrypted with. decryptByVersion and reencryptDes3 combine
 * these wrappers to read or move data between key types.
 */
package com.sysaren.linkme.lib.biswifi.util;

import android.util.Base64;

import com.sysaren.linkme.lib.secure.ILibSecureContract;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

public class SecureUtils {
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Emits the high nibble first; "& 15" masks off the sign bits that the shift keeps for
     * negative bytes, e.g. (byte)0xAB gives 'a' then 'b'.
     */
    private static String byteToHex(byte bt) {
        char c0 = HEX_DIGITS[(bt >> 4) & 15];
        char c1 = HEX_DIGITS[bt & 15];
        return new String(new char[]{c0, c1});
    }

    private static String bytesToHex(byte[] bytes) {
        // Sized at two characters per byte, so a 20-byte SHA-1 digest becomes 40 lowercase hex
        // characters.
        StringBuilder hex = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            hex.append(byteToHex(b));
        }
        return hex.toString();
    }

    /**
     * Draws each digit 0-9 from SecureRandom and keeps leading zeros, e.g. length 4 can give
     * "0382"; length 0 returns "", and a negative length makes the StringBuilder constructor
     * throw.
     */
    public static String randomDigits(int length) {
        String code;
        Random rd = new SecureRandom();
        StringBuilder numberCode = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            numberCode.append(rd.nextInt(10));
        }
        code = numberCode.toString();
        return code;
    }

    /**
     * Encodes the UTF-8 bytes with Base64.DEFAULT, which inserts line breaks, then strips every
     * "\n" so the result is a single line; any exception, such as one from null data, yields "".
     */
    public static String encodeSingleLine(String data) {
        try {
            String ret = Base64.encodeToString(data.getBytes("UTF-8"), Base64.DEFAULT);
            if (ret != null) {
                return ret.replace("\n", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Uses the APP_NEW key and passes null on to the contract unchanged, unlike encryptDes3App and
     * encryptDes3CacheSafe.
     */
    public static String encryptDes3(String data) {
        return ILibSecureContract.Factory.getSingleInstance().des3Encode(ILibSecureContract.Des3KeyType.APP_NEW, data);
    }

    public static String encryptDes3App(String data) {
        // Null becomes "" before encoding with the APP key.
        if (data == null) {
            data = "";
        }
        return ILibSecureContract.Factory.getSingleInstance().des3Encode(ILibSecureContract.Des3KeyType.APP, data);
    }

    /**
     * Null-safe front for encryptDes3Cache, which uses the APP_CACHE key.
     */
    public static String encryptDes3CacheSafe(String data) {
        if (data == null) {
            data = "";
        }
        return encryptDes3Cache(data);
    }

    public static String encryptDes3Cache(String data) {
        return ILibSecureContract.Factory.getSingleInstance().des3Encode(ILibSecureContract.Des3KeyType.APP_CACHE, data);
    }

    /**
     * Returns "" for null or empty input without calling the contract; otherwise it decodes with
     * APP_CACHE.
     */
    public static String decryptDes3CacheSafe(String data) {
        if ((data == null) || (data.length() <= 0)) {
            return "";
        }
        return decryptDes3Cache(data);
    }

    /**
     * Same null and empty guard as the cache variant, but decodes with the APP key.
     */
    public static String decryptDes3App(String data) {
        if ((data == null) || (data.length() <= 0)) {
            return "";
        }
        return ILibSecureContract.Factory.getSingleInstance().des3Decode(ILibSecureContract.Des3KeyType.APP, data);
    }

    /**
     * Here the key is a raw key string rather than a key type, and the contract takes it before
     * the data.
     */
    public static String decryptDes3WithKey(String data, String key) {
        if ((data == null) || (data.length() <= 0)) {
            return "";
        }
        return ILibSecureContract.Factory.getSingleInstance().des3Decode(key, data);
    }

    public static String decryptDes3Cache(String data) {
        return ILibSecureContract.Factory.getSingleInstance().des3Decode(ILibSecureContract.Des3KeyType.APP_CACHE, data);
    }

    public static String decryptDes3(String data) {
        return ILibSecureContract.Factory.getSingleInstance().des3Decode(ILibSecureContract.Des3KeyType.APP_NEW, data);
    }

    /**
     * Decrypts with the given raw key, then re-encrypts under APP_CACHE; null or empty input, or a
     * null decode result, ends up as the APP_CACHE encoding of "".
     */
    public static String reencryptDes3(String secretData, String fromKey) {
        String plainData = decryptDes3WithKey(secretData, fromKey);
        return encryptDes3CacheSafe(plainData);
    }

    /**
     * Only "v2", in any letter case, selects the APP_CACHE key; every other value, including null,
     * falls back to the APP key, and both paths return "" for null or empty input.
     */
    public static String decryptByVersion(String secretData, String version) {
        if ("v2".equalsIgnoreCase(version)) {
            return decryptDes3CacheSafe(secretData);
        } else {
            return decryptDes3App(secretData);
        }
    }

    /**
     * Signs timestamp, nonce and the extra args with the SHA1 signature type; this overload passes
     * no key type.
     */
    public static String signSha1(String timestamp, String nonce, String... extraArgs) {
        return ILibSecureContract.Factory.getSingleInstance().getSignature(timestamp, nonce,
                ILibSecureContract.SingleType.SHA1, extraArgs);
    }

    public static String signSha256(String timestamp, String nonce, String... extraArgs) {
        return ILibSecureContract.Factory.getSingleInstance().getSignature(timestamp, nonce,
                ILibSecureContract.SingleType.SHA256, extraArgs);
    }

    /**
     * Uses the APP_NEW key and passes no signature type, unlike signSha256WithAppKey.
     */
    public static String signWithAppKey(String... extraArgs) {
        return ILibSecureContract.Factory.getSingleInstance().getSignature(ILibSecureContract.SingleKeyType.APP_NEW, extraArgs);
    }

    public static String signSha256WithAppKey(String... extraArgs) {
        return ILibSecureContract.Factory.getSingleInstance().getSignature(ILibSecureContract.SingleKeyType.APP_NEW, ILibSecureContract.SingleType.SHA256, extraArgs);
    }

    /**
     * Same as signSha256WithAppKey but with the LINKME key type.
     */
    public static String signSha256WithLinkmeKey(String... extraArgs) {
        return ILibSecureContract.Factory.getSingleInstance().getSignature(ILibSecureContract.SingleKeyType.LINKME, ILibSecureContract.SingleType.SHA256, extraArgs);
    }

    /**
     * Sorts the args in natural String order, joins them with no separator and returns the
     * lowercase hex SHA-1, so ("b","a") hashes "ab" exactly as ("a","b") does; getBytes() uses the
     * platform default charset, and any exception yields "" instead of a digest.
     */
    public static String sha1Sorted(String... extraArgs) {
        String result = "";
        try {
            ArrayList<String> keyList = new ArrayList<>(Arrays.asList(extraArgs));
            Collections.sort(keyList);
            StringBuilder keyBuilder = new StringBuilder();
            for (String keyStr : keyList) {
                keyBuilder.append(keyStr);
            }
            MessageDigest msgDigest = MessageDigest.getInstance("SHA-1");
            msgDigest.update(keyBuilder.toString().getBytes());
            byte[] sha1Bytes = msgDigest.digest();

            result = bytesToHex(sha1Bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
