/*
 * Computes MD5 digests and renders them as 32 lowercase hexadecimal characters. getMD5 streams a
 * file through the digest and hex-encodes the 16 result bytes with encodeHex, returning null on
 * any failure. getMd5, and md5Encode32 which delegates to it, digest a string's UTF-8 bytes and
 * return an empty string on failure.
 */
package com.melleria.base.utils;

import com.mtl.framework.log.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * Lookup table indexed by a 4-bit value from 0 to 15, so index 10 gives 'a'; encodeHex depends
     * on it holding exactly 16 lowercase entries.
     */
    public static final char[] hexDigits = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
 
    public static String getMD5(File file) {
        FileInputStream fis = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            // Only the first len bytes of each read reach the digest, because the final chunk is
            // usually shorter than the buffer.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            byte[] bytes = digest.digest();
            return encodeHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            MLog.e(e);
            return null;
        } catch (FileNotFoundException e) {
            MLog.e(e);
            return null;
        } catch (IOException e) {
            MLog.e(e);
            return null;
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    MLog.e(e);
                }
            }
        }
    }

    public static String md5Encode32(String text) {
        return getMd5(text);
    }

    public static String getMd5(String text) {
        try {
            MessageDigest cipher = MessageDigest.getInstance("MD5");
            byte[] b = cipher.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(40);
            for (byte by : b) {
                int hex = by & 0xff;
                // A byte below 16 has a zero high nibble and toHexString yields one character, so
                // a "0" is prepended: 0x0a becomes "0a", while 0xab stays "ab".
                if (hex >> 4 == 0) {
                    sb.append("0");
                    sb.append(Integer.toHexString(hex));
                } else {
                    sb.append(Integer.toHexString(hex));
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }

    }

    public static String encodeHex(byte[] data) {
        int l = data.length;
        char[] out = new char[l << 1];
        int i = 0;
        for (int j = 0; i < l; i++) {
            // Each byte gives two characters, high nibble first; masking the sign-extended byte
            // before the unsigned shift keeps the index within 0 to 15, so byte -1 gives "ff".
            out[j++] = hexDigits[(0xF0 & data[i]) >>> 4];
            out[j++] = hexDigits[0x0F & data[i]];
        }
        return new String(out);
    }
    
}
