package com.sysaren.linkme.lib.biswifi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.sysaren.linkme.lib.secure.ILibSecureContract;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class SecureUtilsTest {

    @Test
    public void passwordIsDecodedByItsVersion() {
        String cached = SecureUtils.encryptDes3Cache("secret1");
        String app = SecureUtils.encryptDes3App("secret1");
        assertNotEquals(cached, app);
        assertEquals("secret1", SecureUtils.decryptByVersion(cached, "v2"));
        assertEquals("secret1", SecureUtils.decryptByVersion(cached, "V2"));
        assertEquals("secret1", SecureUtils.decryptByVersion(app, null));
        assertEquals("secret1", SecureUtils.decryptByVersion(app, "v1"));
        assertEquals("", SecureUtils.decryptByVersion("", "v2"));
    }

    @Test
    public void serverPasswordIsReencryptedToTheCacheKey() {
        // What a server sends under its key index 3 ends up readable as a "v2" password.
        String fromServer = ILibSecureContract.Impl.des3(javax.crypto.Cipher.ENCRYPT_MODE,
                ILibSecureContract.Impl.indexKey("3"), "shopPwd");
        String cached = SecureUtils.reencryptDes3(fromServer, "3");
        assertEquals("shopPwd", SecureUtils.decryptByVersion(cached, "v2"));
    }

    @Test
    public void cardTextIsDecryptedWithTheUserKey() {
        String userKey = "0123456789abcdefghijklmn";
        byte[] enc = Des3Utils.encrypt("[{\"wifiType\":\"10002\"}]".getBytes(StandardCharsets.UTF_8), userKey);
        StringBuilder hex = new StringBuilder();
        for (byte b : enc) {
            hex.append(String.format("%02X", b));
        }
        assertEquals("[{\"wifiType\":\"10002\"}]", Des3Utils.decryptString(hex.toString(), userKey));
    }

    @Test
    public void sortedHashIgnoresArgumentOrder() {
        assertEquals(SecureUtils.sha1Sorted("b", "a"), SecureUtils.sha1Sorted("ab"));
        assertEquals(40, SecureUtils.sha1Sorted("ssid" + "bssid").length());
    }
}
