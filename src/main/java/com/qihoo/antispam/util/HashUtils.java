/*
 * Produces lowercase hex MD5 digests of UTF-8 text, mapping empty or placeholder inputs to an
 * empty string instead of a digest; md5All applies the same hashing to the first eight characters
 * of each string in a set.
 */
package com.qihoo.antispam.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

public class HashUtils {
    public static String md5(String string) {
        String hash = "";
        try {
            if (TextUtils.isEmpty(string)) {
                return "";
            }
            // Besides empty input, the literals unknown and null in any case, 0 and [] count as no
            // value and yield an empty string.
            if (string.isEmpty() || string.equals("") || string.equals("unknown")
                    || string.equalsIgnoreCase("unknown") || string.equals("0") || string.equalsIgnoreCase("null")
                    || string.equals("[]")) {
                return "";
            }

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(string.getBytes("UTF-8"));

            byte[] bytes = messageDigest.digest();
            hash = toHex(bytes);

            if(hash.equalsIgnoreCase("d41d8cd98f00b204e9800998ecf8427e")) {
                return "";
            }
        } catch (Throwable e) {
            Logger.error(e, null);
        }
        return hash;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: byte 0xA5 is -91, -91 >> 4 is -6, masked to 10
            // giving a, then -91 & 0x0f is 5, so the pair is a5.
            ret.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            ret.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return ret.toString();
    }

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static Set md5All(Set<String> stringSet) {

        if (stringSet == null || stringSet.isEmpty()) {
            return null;
        }

        Set ret = new HashSet<String>(2);
        for (String value : stringSet) {
            // Values of eight or more characters are cut to their first eight, so abcdefghij
            // hashes as abcdefgh; equal results collapse in the set. Null or empty input returns
            // null.
            ret.add(md5(value.length()>= 8 ? value.substring(0, 8) : value));
        }

        return ret;
    }
}
