/*
 * Produces a lowercase hex MD5 signature over its arguments joined by "&" with a fixed salt
 * appended.
 */
package com.dorrevik.oaid;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Md5Signer {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static final String SALT = "YOUR_SIGN_SALT";

    private static String noOpEncode(String text) {
        return text;
    }

    private static String noOpDecode(String text) {
        return text;
    }

    /**
     * Returns an empty string for null or no arguments instead of hashing the salt alone. For
     * example, sign("a", "b") hashes "a&b" followed by the salt.
     */
    public static String sign(String... args) {
        if (args != null && args.length != 0) {
            String joined = TextUtils.join("&", args) + SALT;
            return md5(joined);
        }
        return "";
    }

    private static String md5(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(text.getBytes(StandardCharsets.UTF_8));
            byte[] result = digest.digest();
            return toHex(result);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF maps the signed byte into 0-255. Byte -85 (0xAB) becomes 171,
            // whose high nibble 10 gives 'a' and low nibble 11 gives 'b'.
            int u = bytes[i] & 0xFF;
            hexChars[i << 1] = HEX_DIGITS[u >>> 4];
            hexChars[((i << 1) + 1)] = HEX_DIGITS[u & 15];
        }
        return new String(hexChars);
    }
}
