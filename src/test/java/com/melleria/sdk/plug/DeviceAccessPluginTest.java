/*
 * Checks the device info plugin's encodings. Code 0 gives eight plain fields that match the cached
 * DeviceInfoBean. Code 1 gives AES values, code 2 URL-encodes those AES values, and code 5 gives
 * only an encode flag and the encoded android id. decrypt() undoes the AES step with the key from
 * the server settings, so each encoded field is compared back to its plain value.
 */
package com.melleria.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Base64;

import com.melleria.SdkTestBase;
import com.melleria.sdk.bean.DeviceInfoBean;
import com.melleria.sdk.global.SdkConfigManager;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.plug.PlugRouter;

import org.junit.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DeviceAccessPluginTest extends SdkTestBase {

    private static Map<?, ?> info(String code) {
        return GsonUtil.fromJson((String) PlugRouter.getRouter().executeSDKFuncSync("DeviceAccessPlugin", "getDeviceInfo", code), Map.class);
    }

    private static String decrypt(Object value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // AES in ECB mode with PKCS5 padding, keyed with the UTF-8 bytes of the configured key.
        // The input value is Base64 text.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SERVER.setting("configInfo", "keyConfig", "aesKey").getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.decode((String) value, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    @Test
    public void eachCodeGivesItsEncoding() throws Exception {
        startActivity();
        // Clearing the cache makes the first call build the bean. The last assert shows that later
        // codes reuse that same bean.
        SdkConfigManager.getInstance().setDeviceInfoBean(null);
        Map<?, ?> plain = info("0");
        DeviceInfoBean cached = SdkConfigManager.getInstance().getDeviceInfoBean();
        assertEquals(cached.getAndroidId(), plain.get("androidId"));
        assertEquals(cached.getTerminInfo(), plain.get("terminInfo"));
        assertEquals(8, plain.size());

        Map<?, ?> aes = info("1");
        assertEquals(plain.get("osVer"), decrypt(aes.get("osVer")));
        assertEquals(plain.get("androidId"), decrypt(aes.get("androidId")));

        Map<?, ?> encoded = info("2");
        // URL-decoding gives back the AES text of code 1, so code 2 is code 1 URL-encoded.
        assertEquals(aes.get("osVer"), URLDecoder.decode((String) encoded.get("osVer"), "UTF-8"));

        Map<?, ?> extend = info("5");
        assertEquals(2, extend.size());
        assertEquals("1", extend.get("encode"));
        assertEquals(plain.get("androidId"), decrypt(URLDecoder.decode((String) extend.get("androidId"), "UTF-8")));

        assertSame(cached, SdkConfigManager.getInstance().getDeviceInfoBean());
    }

    @Test
    public void asyncAndMacAnswer() {
        startActivity();
        Answers answers = new Answers();
        PlugRouter.getRouter().executeSDKFuncAsync(answers, "DeviceAccessPlugin", "getDeviceInfoAsync", "0");
        assertEquals(PlugRouter.getRouter().executeSDKFuncSync("DeviceAccessPlugin", "getDeviceInfo", "0"), answers.await());
        Answers nullCode = new Answers();
        PlugRouter.getRouter().executeSDKFuncAsync(nullCode, "DeviceAccessPlugin", "getDeviceInfoAsync", null);
        assertEquals("", nullCode.await());
        assertEquals(SdkConfigManager.getInstance().getDeviceInfoBean().getMac(), PlugRouter.getRouter().executeSDKFuncSync("DeviceAccessPlugin", "getMac"));
    }
}
