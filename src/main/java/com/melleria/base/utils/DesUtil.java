/*
 * Decrypts settings-supplied text with DES under the deployment's desKey.
 */
package com.melleria.base.utils;

import android.util.Base64;

import com.mtl.framework.log.MLog;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesUtil {

    /**
     * Decrypts Base64 DES/ECB/PKCS5 text with the settings' desKey; anything that does not
     * decrypt gives "".
     */
    public static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // DESKeySpec takes the first 8 bytes of the key and throws when there are fewer; that,
            // a missing key config or bad padding all end in the catch below.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(AesUtil.keys().getDesKey().getBytes(StandardCharsets.UTF_8))));
            // Malformed Base64 throws IllegalArgumentException, which is also caught and gives "".
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            MLog.e("DesUtil | decrypt", e);
            return "";
        }
    }
}
