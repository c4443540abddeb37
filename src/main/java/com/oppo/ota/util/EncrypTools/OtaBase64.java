package com.oppo.ota.util.EncrypTools;

import java.util.Base64;

/**
 * Standard Base64 (padded, no line breaks) for the encrypted texts. Decoding skips line breaks.
 */
public class OtaBase64 {
    public static byte[] decodeBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    public static String encodeBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
