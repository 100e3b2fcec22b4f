/*
 * Signs a text with HMAC-SHA1 and hands the 20-byte digest to MD5Util for hex encoding.
 */
package com.melleria.sdk.utils;

import com.melleria.base.utils.MD5Util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSignUtil {

    /**
     * HMAC-SHA1 of the text under the key, as hex.
     */
    public static String HmacSHA1Encrypt(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        // Key and text are both encoded as UTF-8, so the digest never depends on the device's
        // default charset.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return MD5Util.encodeHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
