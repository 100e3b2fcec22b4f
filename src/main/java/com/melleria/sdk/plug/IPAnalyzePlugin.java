/*
 * Looks up the region of the current IP address through a signed HTTP POST and hands the outcome
 * to the caller's callback as a JSON string. init reads the on/off switch, endpoint and signing
 * key from the config service, keeps built-in defaults for any blank value, and creates a
 * four-thread pool. getAttribution checks those flags, then runs getIpAnalyzeResult on the pool.
 * The response is flattened into string maps by getParams and jsonToHashMap. Apart from a null
 * callback and an exception in getAttribution itself, each result goes through notifyGame, which
 * posts {status, message, data} on the UI thread of the context passed to init, so init must run
 * first.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.melleria.base.utils.DateUtil;
import com.melleria.base.utils.MD5Util;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.IPResolutionConfig;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.http.HttpManager;
import com.mtl.framework.http.callback.StringCallback;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 功能描述：ip解析服务
 */
@APlug
public class IPAnalyzePlugin extends Plug {
    /**
     * Starts true and is cleared only when the config switch is exactly "0"; it is checked before
     * the init result, so a disabled feature reports "30" even if init failed.
     */
    private boolean mIsOpen = true;
    private String mGame = "";
    /**
     * Set true only when every config read completes without throwing; a missing
     * IPResolutionConfig still counts as success with the defaults.
     */
    private boolean mIsInitSuccess = false;
    private String mKey;
    private String mUrlAddress;
    /**
     * Stays null until init runs; getAttribution reports "2" rather than queueing work while it is
     * null.
     */
    private ExecutorService mExecutor = null;
    /**
     * notifyGame casts this to Activity to reach the UI thread, so the context given to init must
     * be an Activity or callers get onError instead of onComplete.
     */
    private Context mActivity;


    @Override
    public void initOnApplication(Application application) {

    }

    @Override
    public void init(Context context) {
        this.mActivity = context;
        mIsOpen = true;
        // Defaults used when the config has no IP resolution entry or leaves url or key blank.
        mKey = "YOUR_SIGN_KEY";
        mUrlAddress = "https://ip.example/api/ipRegion/analysisIp";

        try {
            mGame = ConfigService.getService().getGameInfo().getGame();
            IPResolutionConfig config = ConfigService.getService().getConfigInfo().getIPResolutionConfig();
            if (config != null) {
                // Any other value, including null, leaves the feature enabled.
                if ("0".equals(config.getOpenSwitch())) {
                    mIsOpen = false;
                }

                String url = config.getUrl();
                if (!PreCheck.isAnyBlankOrNull(url)) {
                    mUrlAddress = url;
                }

                String key = config.getKey();
                if (!PreCheck.isAnyBlankOrNull(key)) {
                    mKey = config.getKey();
                }
            }
            mIsInitSuccess = true;
        } catch (Exception e) {
            mIsInitSuccess = false;
            MLog.e("IP解析初始化失败", e);
        }

        // Created even when config reading failed, so a failed init is reported through
        // mIsInitSuccess, not a null executor.
        mExecutor = Executors.newFixedThreadPool(4);
    }


    /**
     * A null callback is only logged, because there is nowhere to report to; otherwise the switch,
     * init and executor checks run in that order and the first failure wins.
     */
    @APlugFunc
    public void getAttribution(OptCallBack<Object> callable) {
        try {
            if (callable == null) {
                MLog.e("传入回调为空！");
                return;
            }

            if (!mIsOpen) {
                MLog.e("功能不可用！");
                notifyGame("30", "功能不可用！", callable);
                return;
            }

            if (!mIsInitSuccess) {
                MLog.e("初始化失败！");
                notifyGame("2", "初始化失败！", callable);
                return;
            }

            if (mExecutor == null) {
                MLog.e("初始化失败！无法执行");
                notifyGame("2", "初始化失败！无法执行", callable);
                return;
            }

            // The HTTP call is started off the caller's thread; the result comes back on the UI
            // thread via notifyGame.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    getIpAnalyzeResult(callable);
                }
            });
        } catch (Exception e) {
            MLog.e("start发生异常：", e);
            if (callable != null) callable.onError(e);
        }
    }

    private void getIpAnalyzeResult(OptCallBack callable) {
        try {
            String timeStamp = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss");

            // Signature is the MD5 of game code, timestamp and key joined with no separator,
            // lowercased when non-blank so the hex digits are sent in lower case whatever MD5Util
            // returns.
            String sign = MD5Util.getMd5(mGame + timeStamp + mKey);
            if (!PreCheck.isAnyBlank(sign)) {
                sign = sign.toLowerCase();
            }

            Map<String, Object> signData = new HashMap<>();
            signData.put("timeStamp", timeStamp);
            // The game code is sent under the originSign field, next to the timestamp it was
            // signed with.
            signData.put("originSign", mGame);
            signData.put("sign", sign);


            HttpManager.getInstanse().httpRequest()
                    .postJson()
                    .url(mUrlAddress)
                    .addJsonStr(GsonUtil.gson().toJson(signData))
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Throwable throwable, long statusCode) {
                            MLog.e("ip解析返回数据解析异常", throwable);
                            notifyGame("2", "ip解析返回数据解析异常", callable);
                        }

                        @Override
                        public void onResponse(String response, long statusCode, double progress, double speed) {
                            if (PreCheck.isAnyBlankOrNull(response)) {
                                MLog.e("ip解析请求失败 " + response);
                                notifyGame("2", "ip解析请求失败", callable);
                                return;
                            }

                            Map<String, Object> result = null;
                            try {
                                result = getParams(response);
                                if (result != null) {
                                    // String.valueOf turns a missing field into the text "null",
                                    // so a missing status reaches the default branch of
                                    // analyzeFailNotify, and a missing message, being non-blank,
                                    // replaces its default text.
                                    String status = String.valueOf(result.get("status"));
                                    String msg = String.valueOf(result.get("message"));
                                    MLog.d("ip解析返回状态：" + status + " ," + msg);

                                    // jsonToHashMap stores every value as a string, so a numeric
                                    // status 0 from the server arrives as "0" and matches here.
                                    if ("0".equals(status)) {
                                        String data = String.valueOf(result.get("data"));

                                        if (!PreCheck.isAnyBlankOrNull(data)) {
                                            // A nested data object reaches here as JSON text and
                                            // is parsed again; if that parse fails, sdkParams is
                                            // null and success is still reported with null data.
                                            Map<String, Object> sdkParams = getParams(data);
                                            notifyGame("1", "success", sdkParams, callable);
                                        } else {
                                            MLog.d("解析data为空");
                                            notifyGame("2", "解析data为空", callable);
                                        }
                                    } else {
                                        analyzeFailNotify(status, msg, callable);
                                    }
                                } else {
                                    MLog.e("ip解析返回数据解析失败！");
                                    notifyGame("2", "ip解析返回数据解析失败！", callable);
                                }
                            } catch (Exception e) {
                                MLog.e("ip解析返回数据解析异常", e);
                                notifyGame("2", "ip解析返回数据解析异常", callable);
                            }
                        }
                    });
        } catch (Exception e) {
            MLog.e("解析ip执行异常：", e);
            notifyGame("2", "解析ip异常", callable);
        }
    }

    /**
     * Maps a server status to the code shown to the game: "1" and unknown statuses become "2", the
     * listed server codes pass through unchanged, and a non-blank server message overrides the
     * built-in text. For example, status "70003" with an empty message gives code "70003" and
     * "签名错误", while status "9" gives code "2" and "未知错误9".
     */
    private void analyzeFailNotify(String status, String failMsg, OptCallBack callable) {
        // 根据Status错误码对提示语进行返回
        String defaultMsg = "";
        String code = "2";
        switch (status) {
            /**
             * 失败
             */
            case "1":
                defaultMsg = "服务端解析失败";
                break;
            case "50001":
                code = status;
                defaultMsg = "系统异常";
                break;
            case "70002":
                code = status;
                defaultMsg = "参数错误";
                break;
            case "70003":
                code = status;
                defaultMsg = "签名错误";
                break;
            case "70004":
                code = status;
                defaultMsg = "解析错误";
                break;
            case "70006":
                code = status;
                defaultMsg = "访问过于频繁";
                break;
            case "70007":
                code = status;
                defaultMsg = "ip地址不合法或不存在";
                break;
            default:
                defaultMsg = "未知错误" + status;
                break;
        }

        // 如果有返回有提示语的话，使用返回的提示文案
        if (!PreCheck.isAnyBlankOrNull(failMsg)) {
            defaultMsg = failMsg;
        }

        notifyGame(code, defaultMsg, callable);
    }


    /**
     * 游戏方通知
     */
    private void notifyGame(String status, String msg, OptCallBack callable) {
        notifyGame(status, msg, null, callable);
    }

    /**
     * 游戏方通知
     */
    private void notifyGame(String status, String msg, Object data, OptCallBack callable) {
        try {
            ((Activity) mActivity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> map = new HashMap<>();
                    map.put("status", status);
                    map.put("message", msg);
                    map.put("data", data);

                    if (callable != null) callable.onComplete(GsonUtil.toJson(map));
                }
            });
        } catch (Exception e) {
            if (callable != null) callable.onError(e);
        }
    }

    /**
     * 把返回数据的String转成Map
     */
    private Map<String, Object> getParams(Object data) {
        try {
            if (data == null) {
                MLog.e("data 不能为空！");
                return null;
            }

            if (data instanceof String) {
                return jsonToHashMap(new JSONObject((String) data));
            } else if (data instanceof Map) {
                return (Map<String, Object>) data;
            } else {
                MLog.e("data 必须为map对象或者json字符串！");
                return null;
            }
        } catch (Exception e) {
            MLog.e(e);
            return null;
        }
    }


    /**
     * 类型转换
     */
    private Map<String, Object> jsonToHashMap(JSONObject json) throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();

        try {

            Iterator it = json.keys();

            // Loop through the keys.
            while (it.hasNext()) {
                String key = String.valueOf(it.next());
                Object value = json.optString(key);
                data.put(key, value);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return data;
    }

    /**
     * The lifecycle hooks from Plug need no work here; the plugin reacts only to init and
     * getAttribution.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
