/*
 * Computes the MD5 hash of a string as 32 lowercase hex characters, and returns an empty string
 * for null input or when the algorithm is unavailable.
 */
package alnolor.instasaver.instasave.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String param) {
        if (param == null) {
            return "";
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // String.getBytes() uses the platform default charset, so the hash of non-ASCII text
            // depends on that charset.
            digest.update(param.getBytes(), 0, param.getBytes().length);
            return bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        final String HEX_DIGITS = "0123456789abcdef";
        StringBuffer md5str = new StringBuffer();
        // 把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];

            // Java bytes are signed, so -1 becomes 255 and is written as "ff", while 10 is written
            // as "0a". Each byte therefore gives exactly two characters.
            if (digital < 0) {
                digital += 256;
            }
            md5str.append(HEX_DIGITS.charAt(digital >> 4 & 0x0f));
            md5str.append(HEX_DIGITS.charAt(digital & 0x0f));
        }
        return md5str.toString();
    }
}
