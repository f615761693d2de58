/*
 * Wraps DES and Base64 for strings: encryptString turns UTF-8 text into Base64 ciphertext and
 * decryptString reverses it. Each returns null on empty input or any exception. The byte methods
 * build the key from the key string through DESKeySpec and use the provider's default DES mode and
 * padding.
 */
package com.evtatix.wifisdk.connect.baimi;

import com.evtatix.wifisdk.secure.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtil {  
  
	public static String encryptString(String originalString, String encryptionKey){
		String result = null;
		try {
			// Null or empty input skips encryption and returns null.
			if(originalString != null && originalString.length() > 0){
				byte[] encrValue = encryptBytes(originalString.getBytes("UTF-8"), encryptionKey);
				if(encrValue != null){
					return Base64.encode(encrValue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
    // 加密数据  
    public static byte[] encryptBytes(byte[] data, String encryptionKey) throws InvalidKeyException, 
    NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,  
    IllegalBlockSizeException, BadPaddingException {  
    	SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
        // getBytes uses the platform default charset; DESKeySpec reads the first 8 bytes and
        // throws InvalidKeyException when there are fewer, which encryptString turns into null.
        byte[] keyByte = encryptionKey.getBytes(); 
        SecretKey securekey = keyFactory.generateSecret(new DESKeySpec(keyByte));   
       // 实例化Cipher对象，它用于完成实际的加密操作  
       Cipher cipher = Cipher.getInstance("DES");
       // Mode and padding are left to the provider, so decryptBytes must run with the same
       // defaults to read the data back.
       cipher.init(Cipher.ENCRYPT_MODE, securekey); 
       
       return cipher.doFinal(data);  
       
    }

	
	public static String decryptString(String encryStr, String encryptionKey){
		try {
			if(encryStr != null && encryStr.length() > 0){
				// A wrong key or damaged data can make doFinal throw, which is caught and returns
				// null.
				byte[] strBytes = Base64.decode(encryStr);
				byte[] bytes = decryptBytes(strBytes, encryptionKey);
				if(bytes != null){
					return new String(bytes, "UTF-8");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
  
    // 解密数据  
    public static byte[] decryptBytes(byte[] dataBytes, String encryptionKey) throws InvalidKeyException, 
    NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,  
    IllegalBlockSizeException, BadPaddingException {  
       SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
       // Must be the same key string as was used for encryption, since only its first 8 bytes form
       // the key.
       byte[] keyByte = encryptionKey.getBytes();  
       SecretKey securekey = keyFactory.generateSecret(new DESKeySpec(keyByte));   
       Cipher cipher = Cipher.getInstance("DES");  
       cipher.init(Cipher.DECRYPT_MODE, securekey);  
       return cipher.doFinal(dataBytes);  
  
    }  
}
