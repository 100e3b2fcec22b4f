/*
 * Returns device identifiers to the game as a JSON string, either directly or through a callback.
 * dealDeviceInfo collects the identifiers once, partly through other plugins via the plug router,
 * and caches them in SdkConfigManager. It then shapes the output by a type code: plain values,
 * values passed through AesUtil.aesEncrypt in two forms, or only the android id with an encode
 * marker. init must supply the context before the first collection, since the MAC, android id and
 * IP lookups use it.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melleria.base.utils.AesUtil;
import com.melleria.sdk.bean.DeviceInfoBean;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.utils.NetUtil;
import com.melleria.sdk.utils.PhoneUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.PlugRouter;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;

@APlug(name = "DeviceAccessPlugin")
public class DeviceAccessPlugin extends Plug {

    /**
     * Built lazily by getGson with HTML escaping off, so characters such as '=' or '<' in
     * encrypted values stay literal in the JSON.
     */
    private Gson mGson;

    private Context mActivity;
    /**
     * Codes matched against param in dealDeviceInfo. Any other value, such as "3", falls to the
     * plain output.
     */
    private final String TYPE_DEFAULT = "0";
    private final String TYPE_ENCRYPT = "1";
    private final String TYPE_ENCRYPT_ENCODE = "2";
    private final String TYPE_EXTEND = "5";


    @Override
    public void init(Context context) {
        mActivity = context;
    }

    @Override
    public void initOnApplication(Application application) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Returns the JSON string, or an empty string on any failure.
     */
    @APlugFunc
    public String getDeviceInfo(String param) {
        MLog.d("调用getDeviceInfo 带参接口 " + param);
        return dealDeviceInfo(null, param);
    }

    /**
     * Does the same work, but delivers the result to callback.onComplete. Failures also complete
     * with an empty string and never call onError.
     */
    @APlugFunc
    public void getDeviceInfoAsync(OptCallBack<String> callback, String param) {
        MLog.d("调用getDeviceInfo 异步带参接口 " + param);
        dealDeviceInfo(callback, param);
    }


    /**
     * Reads the MAC afresh on each call, without touching the cached bean.
     */
    @APlugFunc
    public String getMac() {
        return PhoneUtil.getMac(mActivity);
    }


    private String dealDeviceInfo(OptCallBack<String> callback, String param) {
        try {
            DeviceInfoBean deviceInfoBean = SdkConfigManager.getInstance().getDeviceInfoBean();
            // The bean is built only when the cache is empty, so later calls reuse the first
            // values even if the IP changes. String.valueOf turns a null router result into the
            // text "null".
            if (deviceInfoBean == null) {
                deviceInfoBean = new DeviceInfoBean();
                String appsFlyerId = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("AppsflyerLogPlugin", "getAppsFlyerId"));
                String serialNo = PhoneUtil.getSerialno();
                String mac = PhoneUtil.getMac(mActivity);
                String androidId = PhoneUtil.getAndroidId(mActivity);
                String osVer = PhoneUtil.getOsVersion();
                String osModel = PhoneUtil.getDeviceMODEL();
                String ip = NetUtil.getIp(mActivity);
                String gaid = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("GoogleServicesPlugin", "getGaidSync"));

                deviceInfoBean.setMac(mac);
                deviceInfoBean.setSerialNo(serialNo);
                deviceInfoBean.setAndroidId(androidId);
                deviceInfoBean.setOsVer(osVer);
                deviceInfoBean.setTerminInfo(osModel);
                deviceInfoBean.setIp(ip);
                deviceInfoBean.setAppsFlyerId(appsFlyerId);
                deviceInfoBean.setGaid(gaid);
                SdkConfigManager.getInstance().setDeviceInfoBean(deviceInfoBean);
            }
            Map<String, Object> data = new HashMap<>();

            // A null param throws here, and the catch returns an empty string. Param "5" yields
            // androidId plus encode "1". Param "3" yields all eight plain values.
            switch (param) {
                case TYPE_ENCRYPT_ENCODE:
                    data.put("mac", AesUtil.aesEncrypt(deviceInfoBean.getMac()));
                    data.put("serialno", AesUtil.aesEncrypt(deviceInfoBean.getSerialNo()));
                    data.put("androidId", AesUtil.aesEncrypt(deviceInfoBean.getAndroidId()));
                    data.put("osVer", AesUtil.aesEncrypt(deviceInfoBean.getOsVer()));
                    data.put("terminInfo", AesUtil.aesEncrypt(deviceInfoBean.getTerminInfo()));
                    data.put("ip", AesUtil.aesEncrypt(deviceInfoBean.getIp()));
                    data.put("appsFlyerId", AesUtil.aesEncrypt(deviceInfoBean.getAppsFlyerId()));
                    data.put("gaid", AesUtil.aesEncrypt(deviceInfoBean.getGaid()));
                    break;
                case TYPE_EXTEND:
                    // Replaces the map instead of adding to it, so this case carries exactly two
                    // keys.
                    data = new HashMap<>();
                    data.put("androidId", AesUtil.aesEncrypt(deviceInfoBean.getAndroidId()));
                    data.put("encode", "1");
                    break;
                case TYPE_ENCRYPT:
                    // Uses the aesEncrypt overload with false, while code "2" uses the
                    // one-argument form.
                    data.put("mac", AesUtil.aesEncrypt(deviceInfoBean.getMac(), false));
                    data.put("serialno", AesUtil.aesEncrypt(deviceInfoBean.getSerialNo(), false));
                    data.put("androidId", AesUtil.aesEncrypt(deviceInfoBean.getAndroidId(), false));
                    data.put("osVer", AesUtil.aesEncrypt(deviceInfoBean.getOsVer(), false));
                    data.put("terminInfo", AesUtil.aesEncrypt(deviceInfoBean.getTerminInfo(), false));
                    data.put("ip", AesUtil.aesEncrypt(deviceInfoBean.getIp(), false));
                    data.put("appsFlyerId", AesUtil.aesEncrypt(deviceInfoBean.getAppsFlyerId(), false));
                    data.put("gaid", AesUtil.aesEncrypt(deviceInfoBean.getGaid(), false));
                    break;
                case TYPE_DEFAULT:
                default:
                    data.put("mac", deviceInfoBean.getMac());
                    data.put("serialno", deviceInfoBean.getSerialNo());
                    data.put("androidId", deviceInfoBean.getAndroidId());
                    data.put("osVer", deviceInfoBean.getOsVer());
                    data.put("terminInfo", deviceInfoBean.getTerminInfo());
                    data.put("ip", deviceInfoBean.getIp());
                    data.put("appsFlyerId", deviceInfoBean.getAppsFlyerId());
                    data.put("gaid", deviceInfoBean.getGaid());
                    break;
            }
            // The same string is passed to the callback and also returned; getDeviceInfoAsync
            // ignores the return value.
            String encodeDataStr = getGson().toJson(data);
            if (callback != null) {
                callback.onComplete(encodeDataStr);
            }
            return encodeDataStr;

        } catch (Exception e) {
            // Any failure ends here, including a router call, the IP lookup or encryption, with an
            // empty result rather than an error callback.
            MLog.e(e);
            if (callback != null) {
                callback.onComplete("");
            }
            return "";
        }
    }


    private Gson getGson() {
        if (mGson == null) {
            mGson = new GsonBuilder().disableHtmlEscaping().create();
        }
        return mGson;
    }
}
