package com.galnovio.gfan.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Encodes the values the app keeps encrypted: user id, name and password in the preferences
 * (Base64 of the Crypter output) and the client id sent in the User-Agent (URL-safe Base64
 * without padding, so it holds no '/').
 */
public class SecurityUtil {

    /** Key of the charge payloads (actions 24 and 25), shared with the market server. */
    public static final String SECRET_KEY_HTTP_CHARGE_ALIPAY = "xinghe.charge.key";

    private static final String SECRET_KEY_LOCAL = "xinghe.local.key";

    public static String encrypt(String plain) {
        return encode(plain, Base64.NO_WRAP);
    }

    /**
     * Returns "" when the text was not made by encrypt.
     */
    public static String decrypt(String cipherText) {
        try {
            byte[] plain = new Crypter().decrypt(Base64.decode(cipherText, Base64.NO_WRAP),
                    SECRET_KEY_LOCAL);
            return plain == null ? "" : new String(plain, "UTF-8");
        } catch (IllegalArgumentException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String encryptUuid(String uuid) {
        return encode(uuid, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String encode(String plain, int flags) {
        try {
            byte[] data = new Crypter().encrypt(String.valueOf(plain).getBytes("UTF-8"),
                    SECRET_KEY_LOCAL);
            return data == null ? "" : Base64.encodeToString(data, flags);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
