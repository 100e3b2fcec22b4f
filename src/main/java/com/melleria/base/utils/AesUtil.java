package com.melleria.base.utils;

import android.util.Base64;

import com.melleria.config.ConfigService;
import com.melleria.config.entity.KeyConfig;
import com.mtl.framework.log.MLog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for device values, and the deployment's signing keys. Every key comes from the SDK
 * settings (keyConfig).
 */
public class AesUtil {

    /**
     * The key that signs login, cookie and birth requests.
     */
    public static String G1() {
        return keys().getSignKey();
    }

    /**
     * The key of the pay cookie.
     */
    public static String G3() {
        return keys().getPayCookieKey();
    }

    public static String aesEncrypt(String value) {
        return aesEncrypt(value, true);
    }

    /**
     * AES/ECB/PKCS5 with the settings' aesKey, as Base64; URL-encoded when encode is true. A null
     * value or a failure gives "".
     */
    public static String aesEncrypt(String value, boolean encode) {
        if (value == null) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys().getAesKey().getBytes(StandardCharsets.UTF_8), "AES"));
            String encrypted = Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return encode ? URLEncoder.encode(encrypted, "UTF-8") : encrypted;
        } catch (Exception e) {
            MLog.e("AesUtil | aesEncrypt", e);
            return "";
        }
    }

    static KeyConfig keys() {
        return ConfigService.getService().getConfigInfo().getKeyConfig();
    }
}
