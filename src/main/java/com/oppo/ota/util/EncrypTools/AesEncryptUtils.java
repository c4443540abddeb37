package com.oppo.ota.util.EncrypTools;

import com.oppo.ota.util.OppoLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Envelope of the update server requests and responses. A random 15-character token travels at
 * the end of the text; the AES key is the SHA-256 digest of the token (hex text). The ciphertext
 * is AES/CBC/PKCS5Padding with a random 16-byte IV in front of it, all as Base64 text.
 */
public class AesEncryptUtils {
    public static final String TAG = "AesEncryptUtils";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int TOKEN_LENGTH = 15;
    private static final int IV_LENGTH = 16;
    private static final SecureRandom sRandom = new SecureRandom();

    public static String generateToken() {
        StringBuilder sb = new StringBuilder(TOKEN_LENGTH);
        for (int i = 0; i < TOKEN_LENGTH; i++) {
            sb.append(TOKEN_CHARS.charAt(sRandom.nextInt(TOKEN_CHARS.length())));
        }
        return sb.toString();
    }

    public static String generateKey(String token) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return UserInfoAESUtil.binToHex(digest.digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            OppoLog.e(TAG, "generateKey error: " + e);
            return null;
        }
    }

    public static String encrypt(String plain, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            sRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(UserInfoAESUtil.hexToBin(key), "AES"),
                    new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return OtaBase64.encodeBase64String(out);
        } catch (Exception e) {
            OppoLog.e(TAG, "encrypt error: " + e);
            return null;
        }
    }

    public static String decrypt(String cipherText, String key) {
        try {
            byte[] data = OtaBase64.decodeBase64(cipherText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(UserInfoAESUtil.hexToBin(key), "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            OppoLog.e(TAG, "decrypt error: " + e);
            // empty, not null: the callers hand it to new JSONObject, which then throws JSONException
            return "";
        }
    }
}
