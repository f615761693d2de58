package com.evtatix.wifisdk.connect.woyun;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES (DESede/CBC/PKCS5Padding) of the WoYun password.
 */
class TripleDesCipher {

    /**
     * text encrypted with the first 24 bytes of key and an iv of 8 bytes, as hex; a shorter key or an iv of another length
     * throws.
     */
    static String encrypt(String key, String text, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return HexUtil.bytesToHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
