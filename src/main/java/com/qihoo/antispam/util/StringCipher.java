package com.qihoo.antispam.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The format of the id cache files: the text enciphered with AES under the MD5 of key, as Base64.
 */
public class StringCipher {

    public static byte[] encrypt(String text, String key) {
        try {
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
            return Base64.encode(sealed, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error(e, "encrypt");
            return new byte[0];
        }
    }

    /**
     * Gives "" for text that does not decode under key.
     */
    public static String decrypt(String text, String key) {
        try {
            byte[] sealed = Base64.decode(text.trim(), Base64.NO_WRAP);
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(sealed), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
        return cipher;
    }
}
