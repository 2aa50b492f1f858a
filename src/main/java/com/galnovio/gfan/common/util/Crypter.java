package com.galnovio.gfan.common.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher for payloads shared with the market server: AES/ECB/PKCS5Padding with a
 * 128-bit key made from the MD5 of the UTF-8 key text. Returns null when the data cannot be
 * processed.
 */
public class Crypter {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public Crypter() {
    }

    public byte[] encrypt(byte[] data, String key) {
        return doFinal(Cipher.ENCRYPT_MODE, data, key);
    }

    public byte[] decrypt(byte[] data, String key) {
        return doFinal(Cipher.DECRYPT_MODE, data, key);
    }

    private byte[] doFinal(int mode, byte[] data, String key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(raw, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Utils.E("Crypter failed", e);
            return null;
        }
    }
}
