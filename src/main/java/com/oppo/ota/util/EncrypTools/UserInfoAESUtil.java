/*
 * Encrypts and decrypts strings with AES in CTR mode without padding, taking the key as a hex
 * string and carrying ciphertext as Base64 text. The string methods turn the hex key into bytes
 * with hexToBin and hand them to the byte-array methods. Those methods derive the IV by hashing
 * the key with calBufMd5 and turning that hex digest back into 16 bytes. Both directions compute
 * the same IV from the same key, so encrypting and then decrypting with one key gives back the
 * input.
 */
package com.oppo.ota.util.EncrypTools;

import com.oppo.ota.util.OppoLog;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UserInfoAESUtil {
    public static final String TAG = "UserInfoAESUtil";
    private static final int INT_HEX = 0xff;
    private static final int INT_HEX_SHIFT = 4;
    //客户端AES加密密钥
    public static final String AES_FORMAL_KEY = "REPLACE_WITH_AES_KEY_HEX";

    /**
     * Base64-decodes the input, decrypts it and reads the resulting bytes as UTF-8; exceptions
     * reach the caller.
     */
    public static String decrypt(String original, String strKey) throws Exception {
        byte[] mKEY = hexToBin(strKey);
        return new String(decrypt(OtaBase64.decodeBase64(original), mKEY), "utf-8");
    }

    public static String encrypt(String original, String strKey) throws Exception {
        byte[] mKEY = hexToBin(strKey);
        return OtaBase64.encodeBase64String(encrypt(original.getBytes("utf8"), mKEY));
    }

    /**
     * Any failure, such as a key length AES rejects, is rethrown as a RuntimeException, so the
     * result is never left null.
     */
    public static byte[] decrypt(byte[] cipherData, byte[] key) {
        byte[] resultBytes = null;
        try {
            // The IV is the MD5 digest of the key
            String ivStr = calBufMd5(key);
            byte[] ivBYTES = hexToBin(ivStr);

            IvParameterSpec preFixVector = new IvParameterSpec(ivBYTES);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            // CTR works as a stream mode, so the output is as long as the input and no padding is
            // added or removed.
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, preFixVector);

            resultBytes = cipher.doFinal(cipherData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return resultBytes;
    }

    public static byte[] encrypt(byte[] oriData, byte[] key) {
        byte[] resultBytes = null;
        try {
            // The IV is the MD5 digest of the key
            String ivStr = calBufMd5(key);
            byte[] ivBYTES = hexToBin(ivStr);

            IvParameterSpec preFixVector = new IvParameterSpec(ivBYTES);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, preFixVector);

            resultBytes = cipher.doFinal(oriData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return resultBytes;

    }

    public static String binToHex(byte[] buf) {
        if (buf == null) return "";
        String hexDigits = "0123456789ABCDEF";
        final int NUM = 2;
        StringBuffer hexBuffer = new StringBuffer(NUM * buf.length);
        for (int i = 0; i < buf.length; i++) {
            // Shifting and then masking with 0xf strips sign extension; byte -1 gives "FF" and 10
            // gives "0A".
            hexBuffer.append(hexDigits.charAt((buf[i] >> INT_HEX_SHIFT) & 0xf)).append(hexDigits.charAt(buf[i] & 0xf));
        }
        return hexBuffer.toString();
    }

    public static byte[] hexToBin(String hex) {
        // An odd trailing character is dropped ("0A1" gives one byte, 0x0A); non-hex pairs throw
        // NumberFormatException, and "FF" parses to 255, stored as -1.
        byte[] buf = new byte[hex.length() / 2];
        for (int i = 0; i < buf.length; ++i) {
            buf[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return buf;
    }

    public static String calBufMd5(byte[] buf) {
        if (buf == null) {
            return null;
        }

        MessageDigest msgDigest = null;
        String md5Hex = null;
        StringBuilder sb = new StringBuilder();

        try {
            msgDigest = MessageDigest.getInstance("MD5");
            msgDigest.update(buf);
            byte[] resBuf = msgDigest.digest();

            for (byte b : resBuf) {
                int b1 = INT_HEX & b;
                // Values below 16 get a leading zero, so 0x0a becomes "0a" and the digest is
                // always 32 lowercase hex characters.
                if ((b1 >> INT_HEX_SHIFT) == 0) {
                    sb.append("0").append(Integer.toHexString(b1));
                } else {
                    sb.append(Integer.toHexString(b1));
                }
            }
            md5Hex = sb.toString();
        } catch (Exception e) {
            // The method then returns null, and hexToBin in encrypt or decrypt fails on it, ending
            // in a RuntimeException.
            OppoLog.e(TAG, "md5 digest error when calc buf md5");
        }

        return md5Hex;
    }
}
