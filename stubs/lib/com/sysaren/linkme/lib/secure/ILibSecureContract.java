/*
 * Stand-in for the maker's security library, which is not in the tree. The real keys are not in
 * the tree either: each key here is a YOUR_* placeholder, as elsewhere in the code, and the
 * stand-in server in stubs/ uses the same ones. DES3 is DESede/ECB/PKCS5Padding over UTF-8 text,
 * Base64 out; a signature is the SHA-1 or SHA-256 hex of the sorted arguments and the key.
 */
package com.sysaren.linkme.lib.secure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public interface ILibSecureContract {

    enum Des3KeyType {
        APP_NEW("YOUR_APP_NEW_DES3_KEY"), APP("YOUR_APP_DES3_KEY"), APP_CACHE("YOUR_APP_CACHE_DES3_KEY");

        final String key;

        Des3KeyType(String key) {
            this.key = key;
        }
    }

    enum SingleType {
        SHA1("SHA-1"), SHA256("SHA-256");

        final String algorithm;

        SingleType(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    enum SingleKeyType {
        APP_NEW("YOUR_APP_NEW_SIGN_KEY"), LINKME("YOUR_LINKME_SIGN_KEY");

        final String key;

        SingleKeyType(String key) {
            this.key = key;
        }
    }

    String des3Encode(Des3KeyType type, String data);

    String des3Decode(Des3KeyType type, String data);

    /**
     * @param key the index of a server key, as the server sends it with the data
     */
    String des3Decode(String key, String data);

    String getSignature(String timestamp, String nonce, SingleType type, String... args);

    String getSignature(SingleKeyType keyType, String... args);

    String getSignature(SingleKeyType keyType, SingleType type, String... args);

    class Factory {
        private static final ILibSecureContract INSTANCE = new Impl();

        public static ILibSecureContract getSingleInstance() {
            return INSTANCE;
        }
    }

    class Impl implements ILibSecureContract {

        /** The server's keys by index. */
        public static String indexKey(String index) {
            return "YOUR_SERVER_DES3_KEY_" + index;
        }

        @Override
        public String des3Encode(Des3KeyType type, String data) {
            return des3(Cipher.ENCRYPT_MODE, type.key, data);
        }

        @Override
        public String des3Decode(Des3KeyType type, String data) {
            return des3(Cipher.DECRYPT_MODE, type.key, data);
        }

        @Override
        public String des3Decode(String key, String data) {
            return des3(Cipher.DECRYPT_MODE, indexKey(key), data);
        }

        /** The key text is taken as 24 bytes, padded with zeros. Null on any failure. */
        public static String des3(int mode, String key, String data) {
            try {
                Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
                byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24);
                cipher.init(mode, new SecretKeySpec(keyBytes, "DESede"));
                if (mode == Cipher.ENCRYPT_MODE) {
                    return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
                }
                return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String getSignature(String timestamp, String nonce, SingleType type, String... args) {
            String[] all = Arrays.copyOf(args, args.length + 2);
            all[args.length] = timestamp;
            all[args.length + 1] = nonce;
            return sign(type, SingleKeyType.APP_NEW.key, all);
        }

        @Override
        public String getSignature(SingleKeyType keyType, String... args) {
            return sign(SingleType.SHA1, keyType.key, args);
        }

        @Override
        public String getSignature(SingleKeyType keyType, SingleType type, String... args) {
            return sign(type, keyType.key, args);
        }

        static String sign(SingleType type, String key, String... args) {
            try {
                String[] sorted = args.clone();
                Arrays.sort(sorted, (a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
                StringBuilder text = new StringBuilder();
                for (String arg : sorted) {
                    text.append(arg);
                }
                text.append(key);
                byte[] digest = MessageDigest.getInstance(type.algorithm).digest(text.toString().getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (Exception e) {
                return "";
            }
        }
    }
}
