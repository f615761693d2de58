/*
 * Encrypts strings with DES into uppercase hex and decrypts such hex back. Each method builds a
 * fresh key from the key string's bytes and a cipher with the provider's default mode and padding.
 * Both return null for null data and wrap any failure in a RuntimeException.
 */
package com.chinamobile.app.lib.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DesUtil {
    /**
     * <b> 对字符串经过DES加密 </b><br>
     *
     * @param key  密钥字符串
     * @param data 需要加密的数据
     * @return 加密后的十六进制字符串(data为null时返回null)
     */
    private static String encrypt(String key, String data) {
        if (data == null) {
            return null;
        }
        try {
            String rand = "";

            SecureRandom sr = new SecureRandom();

            // DESKeySpec uses the first 8 bytes of the key; a shorter key throws and ends up in
            // the RuntimeException below.
            DESKeySpec dks = new DESKeySpec(key.getBytes());

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            SecretKey secretKey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, sr);

            // The plain text is encoded with the platform default charset before encryption.
            byte[] encryptData = cipher.doFinal(data.getBytes());

            rand = HexUtil.bytesToHex(encryptData);

            return rand;
        } catch (Exception e) {
            throw new RuntimeException("DESHelper Encrypt Exception", e);
        }
    }

    /**
     * <b> 对字符串经过DES解密 </b><br>
     *
     * @param key  密钥字符串
     * @param data 需要解密的十六进制数据
     * @return 解密后的字符串(data为null时返回null)
     */
    private static String decrypt(String key, String data) {
        if (data == null) {
            return null;
        }
        try {
            // Uppercased because HexUtil.hexToBytes recognises only uppercase digits, so lowercase
            // hex still decodes.
            String data2 = data.toUpperCase();

            SecureRandom sr = new SecureRandom();

            DESKeySpec dks = new DESKeySpec(key.getBytes());

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            SecretKey secretKey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.DECRYPT_MODE, secretKey, sr);

            byte[] plainData = HexUtil.hexToBytes(data2);

            byte[] encryptData = cipher.doFinal(plainData);

            // Decrypted bytes are read with the platform default charset, matching how encrypt
            // encoded them on the same device.
            return new String(encryptData);
        } catch (Exception e) {
            throw new RuntimeException("DESHelper Decrypt Exception", e);
        }
    }

    private static void noop() {
    }
}
