/*
 * Encrypts and decrypts with Triple DES in CBC mode with PKCS5 padding through the standard
 * javax.crypto API. Each call builds the key from the key string's bytes in the platform default
 * charset, creates a new Cipher and uses the same IV. Because of that, encrypt and decrypt
 * round-trip when given the same key. decryptString wraps the byte-level decryption with hex input
 * and UTF-8 output. Checked crypto failures are logged and turned into an empty string or a null
 * array rather than thrown.
 */
package com.sysaren.linkme.lib.biswifi.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.evtatix.wifisdk.connect.woyun.HexUtil;
import com.sysaren.linkme.lib.biswifi.tool.log.WLogger;

public class Des3Utils {
    /**
     * The same IV is used by all three methods. Its eight ASCII characters give the eight bytes
     * the DESede CBC cipher needs.
     */
    private static String IV = "01234567";

    /**
     * Decrypts ciphertext given in the string form that HexUtil.hexToBytes accepts, and decodes
     * the plaintext as UTF-8. Any exception, including one caused by a null argument, yields an
     * empty string, so callers cannot tell a failure from an empty plaintext.
     */
    public static String decryptString(String encrypted, String decryptKey) {
        try {
            // DESedeKeySpec uses the first 24 bytes of the key and throws InvalidKeyException when
            // fewer than 24 are given.
            DESedeKeySpec spec = new DESedeKeySpec(decryptKey.getBytes());
            SecretKey deskey = SecretKeyFactory.getInstance("desede").generateSecret(spec);

            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, deskey, new IvParameterSpec(IV.getBytes()));

            byte[] cipherBytes = HexUtil.hexToBytes(encrypted);
            byte[] opByte = cipher.doFinal(cipherBytes);
            return opByte != null ? new String(opByte, "utf-8") : "";
        } catch (InvalidKeyException ie) {
            WLogger.error("Des3", "Des3 InvalidKeyException Exception ", ie);
        } catch (NoSuchAlgorithmException ne) {
            WLogger.error("Des3", "Des3 NoSuchAlgorithmException Exception ", ne);
        } catch (InvalidKeySpecException ise) {
            WLogger.error("Des3", "Des3 InvalidKeySpecException Exception ", ise);
        } catch (NoSuchPaddingException npe) {
            WLogger.error("Des3", "Des3 NoSuchPaddingException Exception ", npe);
        } catch (InvalidAlgorithmParameterException iape) {
            WLogger.error("Des3", "Des3 InvalidAlgorithmParameterException Exception ", iape);
        } catch (IllegalBlockSizeException ibse) {
            WLogger.error("Des3", "Des3 IllegalBlockSizeException Exception ", ibse);
        } catch (BadPaddingException bpe) {
            WLogger.error("Des3", "Des3 BadPaddingException Exception ", bpe);
        } catch (UnsupportedEncodingException e) {
            WLogger.error("Des3", "Des3 UnsupportedEncodingException Exception ", e);
        } catch (Exception e) {
            WLogger.error("Des3", "Des3  Exception ", e);
        }

        return "";
    }

    /**
     * Returns the padded ciphertext bytes, or null on a checked crypto failure. Unlike
     * decryptString, this method does not catch runtime exceptions such as one from a null key.
     */
    public static byte[] encrypt(byte[] input, String key) {
        byte[] ret = null;
        try {
            DESedeKeySpec spec = new DESedeKeySpec(key.getBytes());
            SecretKey deskey = SecretKeyFactory.getInstance("desede").generateSecret(spec);

            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE. PKCS5 padding rounds the output up to a multiple of 8
            // bytes, so a 5-byte input gives 8 bytes and an 8-byte input gives 16.
            cipher.init(1, deskey, new IvParameterSpec(IV.getBytes()));

            ret = cipher.doFinal(input);
        } catch (InvalidKeyException ie) {
            WLogger.error("Des3", "Des3 InvalidKeyException Exception ", ie);
        } catch (NoSuchAlgorithmException ne) {
            WLogger.error("Des3", "Des3 NoSuchAlgorithmException Exception ", ne);
        } catch (InvalidKeySpecException ise) {
            WLogger.error("Des3", "Des3 InvalidKeySpecException Exception ", ise);
        } catch (NoSuchPaddingException npe) {
            WLogger.error("Des3", "Des3 NoSuchPaddingException Exception ", npe);
        } catch (InvalidAlgorithmParameterException iape) {
            WLogger.error("Des3", "Des3 InvalidAlgorithmParameterException Exception ", iape);
        } catch (IllegalBlockSizeException ibse) {
            WLogger.error("Des3", "Des3 IllegalBlockSizeException Exception ", ibse);
        } catch (BadPaddingException bpe) {
            WLogger.error("Des3", "Des3 BadPaddingException Exception ", bpe);
        }
        return ret;
    }

    /**
     * Reverses encrypt for the same key. Returns null when doFinal rejects the input, for example
     * when its length is not a multiple of 8 bytes or the padding does not check out.
     */
    public static byte[] decrypt(byte[] input, String key) {
        byte[] ret = null;
        try {
            DESedeKeySpec spec = new DESedeKeySpec(key.getBytes());
            SecretKey deskey = SecretKeyFactory.getInstance("desede").generateSecret(spec);

            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            cipher.init(2, deskey, new IvParameterSpec(IV.getBytes()));

            ret = cipher.doFinal(input);
        } catch (InvalidKeyException ie) {
            WLogger.error("Des3", "Des3 InvalidKeyException Exception ", ie);
        } catch (NoSuchAlgorithmException ne) {
            WLogger.error("Des3", "Des3 NoSuchAlgorithmException Exception ", ne);
        } catch (InvalidKeySpecException ise) {
            WLogger.error("Des3", "Des3 InvalidKeySpecException Exception ", ise);
        } catch (NoSuchPaddingException npe) {
            WLogger.error("Des3", "Des3 NoSuchPaddingException Exception ", npe);
        } catch (InvalidAlgorithmParameterException iape) {
            WLogger.error("Des3", "Des3 InvalidAlgorithmParameterException Exception ", iape);
        } catch (IllegalBlockSizeException ibse) {
            WLogger.error("Des3", "Des3 IllegalBlockSizeException Exception ", ibse);
        } catch (BadPaddingException bpe) {
            WLogger.error("Des3", "Des3 BadPaddingException Exception ", bpe);
        }
        return ret;
    }
}
