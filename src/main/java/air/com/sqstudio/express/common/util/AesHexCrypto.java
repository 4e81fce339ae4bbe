/*
 * encrypt hashes the key text with MD5, encrypts with AES in ECB mode with PKCS5 padding, and
 * writes the result as lowercase hex. decrypt turns the hex back into bytes and reverses the same
 * steps, so text goes back and forth only when the same key text is used on both sides.
 */
package air.com.sqstudio.express.common.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (128-bit key: the MD5 of the key text) with hex text for the cipher side. A wrong or null key
 * throws.
 */
public class AesHexCrypto {
    private static Cipher cipher(int mode, String key) throws Exception {
        // MD5 always gives 16 bytes, so key text of any length makes a valid 128-bit AES key.
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(raw, "AES"));
        return cipher;
    }

    public static String encrypt(String key, String plainText) throws Exception {
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plainText.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Two lowercase hex digits per byte; the mask stops sign extension, so byte -1 gives
            // "ff", not "ffffffff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String decrypt(String key, String hex) throws Exception {
        // An odd-length input drops its last character.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Both upper and lower case hex are accepted; any other character throws
            // NumberFormatException.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), "UTF-8");
    }
}
