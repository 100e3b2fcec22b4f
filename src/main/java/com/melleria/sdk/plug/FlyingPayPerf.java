/*
 * Asks a server whether a payment should be reported, and tells the caller which event and price
 * to report. init loads the game code, secret and check URL and sets mIsOpen and mIsInitSuccess.
 * check tests both flags, builds a signed request and hands it to checkRequest, which posts
 * asynchronously and retries on network errors. A successful answer is parsed into
 * FlyingPayReportBean items, and payReport calls back once for each item flagged "1". Each outcome
 * goes out through callResult as one flat JSON object holding status, message and the raw server
 * reply.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.gson.reflect.TypeToken;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.FlyingPayPerfConfig;
import com.melleria.sdk.plug.bean.FlyingPayReportBean;
import com.melleria.sdk.utils.HmacSignUtil;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.http.HttpManager;
import com.mtl.framework.http.callback.StringCallback;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.PlugRouter;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 飞天
 * 付费回传优化
 */

@APlug(name = "FlyingPayPerfPlugin")
public class FlyingPayPerf extends Plug {

    /**
     * Retries left for one check. A failure recurses with one less and gives up only when it
     * arrives at 0, so up to 4 requests go out per check.
     */
    private final int RETRY_TIMES = 3;
    private Context mContext;
    private boolean mIsInitSuccess = false;
    private String mGame = "";
    private String mSecretKey = "";
    private String mCheckUrl = "";
    /**
     * Closed unless the config switch is exactly "1", so a missing config leaves the feature
     * closed.
     */
    private boolean mIsOpen;


    @Override
    public void init(Context context) {
        mContext = context;
        // The feature starts closed, so a missing config or an exception keeps check answering
        // "30".
        mIsOpen = false;

        try {
            mGame = ConfigService.getService().getGameInfo().getGame();
            mCheckUrl = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getFlyingPayPerfDefaultUrl");
            FlyingPayPerfConfig flyingPayPerfConfig = ConfigService.getService().getConfigInfo().getFlyingPayPerfConfig();
            // A null config is not an error here: init still succeeds with the routed default URL,
            // but mIsOpen stays false.
            if (flyingPayPerfConfig != null) {
                if ("1".equals(flyingPayPerfConfig.getOpenSwitch())) {
                    mIsOpen = true;
                }
                mSecretKey = flyingPayPerfConfig.getSecretKey();

                String checkUrl = flyingPayPerfConfig.getCheckUrl();
                if (!PreCheck.isAnyBlankOrNull(checkUrl) && checkUrl.startsWith("http")) {
                    mCheckUrl = checkUrl;
                }
            }

            // A blank or absent key from the config falls back to a fixed built-in key, so getSign
            // is always handed a non-blank key.
            if (PreCheck.isAnyBlankOrNull(mSecretKey)) {
                mSecretKey = "YOUR_FLYING_SECRET_KEY";
            }
            mIsInitSuccess = true;
        } catch (Exception e) {
            MLog.e("飞天付费回传优化初始化失败", e);
            mIsInitSuccess = false;
        }

    }

    /**
     * paramsId becomes the sid and is the only request field besides gameCode that the sign
     * covers. price, currency and the caller's timestamp are sent unsigned.
     */
    @APlugFunc("check")
    public void check(OptCallBack callBack, String paramsId, String price, String currency, String gameTimestamp) {
        try {
            if (callBack == null) {
                MLog.e("传入回调为空！");
                return;
            }

            if (!mIsOpen) {
                MLog.e("功能不可用！");
                // Early answers carry an empty flyingResult, since no request was made.
                callResult("30", "功能不可用！", "", null, callBack);
                return;
            }

            if (!mIsInitSuccess) {
                MLog.e("初始化失败！");
                callResult("2", "初始化失败！", "", null, callBack);
                return;

            }

            Map<String, Object> checkParams = new HashMap<>();
            checkParams.put("gameCode", mGame);
            checkParams.put("sid", paramsId);
            checkParams.put("price", price);
            checkParams.put("currency", currency);
            checkParams.put("timestamp", gameTimestamp);
            checkParams.put("sign", getSign(mSecretKey, mGame, paramsId));

            MLog.d("飞天付费优化查询 check 参数 ： " + GsonUtil.gson().toJson(checkParams));
            checkRequest(checkParams, RETRY_TIMES ,callBack);
        } catch (Exception e) {
            MLog.e("start异常：", e);
            if (callBack != null) {
                callBack.onError(e);
            }
        }
    }

    /**
     * Posts asynchronously with a timeout of 5. On error it recurses with retry - 1, so starting
     * at 3 it retries at 2, 1 and 0, and the failure at 0 answers "2" with the error message.
     */
    private void checkRequest(final Map<String, Object> checkParams, final int retry, final OptCallBack callBack) {
        try {
            String checkParamsJson = GsonUtil.gson().toJson(checkParams);
            MLog.d("飞天付费回传 param=" + checkParamsJson);
            HttpManager
                    .getInstanse()
                    .httpRequest()
                    .postJson()
                    .Async()
                    .url(mCheckUrl)
                    .setTimeout(5)
                    .addJsonStr(checkParamsJson)
                    .execute(new StringCallback() {
                                 @Override
                                 public void onError(Throwable throwable, long statusCode) {
                                     if (retry < 1) {
                                         MLog.d("FlyingPerfLog | report fail 已经重推3次");
                                         callResult("2", "fail:" + throwable.getMessage(), "", null, callBack);
                                         return;
                                     }
                                     checkRequest(checkParams, retry - 1,callBack);
                                 }

                                 @Override
                                 public void onResponse(String response, long statusCode, double progress, double speed) {
                                     MLog.d("flying check result : " + response);
                                     try {
                                         // Only network errors retry. A reply that is not JSON, or
                                         // has no "status", throws into the catch and goes to
                                         // callBack.onError.
                                         JSONObject jsonObject = new JSONObject(response);
                                         int status = jsonObject.getInt("status"); //0：请求成功，其他：请求失败


                                         if (status == 0) {
                                             JSONArray jsonArray = jsonObject.getJSONArray("data");
                                             TypeToken<List<FlyingPayReportBean>> typeToken = new TypeToken<List<FlyingPayReportBean>>() {
                                             };
                                             // The data array is turned back into text so Gson can
                                             // read it as a typed list of beans.
                                             List<FlyingPayReportBean> list = GsonUtil.gson().fromJson(String.valueOf(jsonArray), typeToken.getType());
                                             payReport(response, list, callBack);
                                         } else {
                                             // A non-zero status is reported with the raw reply in
                                             // flyingResult, where the caller can read the
                                             // server's reason.
                                             callResult("2", "status不为0", response, null, callBack);
                                         }

                                     } catch (Exception e) {
                                         MLog.e(e);
                                         if (callBack != null) {
                                             callBack.onError(e);
                                         }
                                     }
                                 }
                             }
                    );
        } catch (Exception e) {
            MLog.e(e);
            if (callBack != null) {
                callBack.onError(e);
            }
        }
    }

    /**
     * An empty or absent list answers "2". Otherwise the callback completes once for each bean
     * whose isCallback is "1", so it may fire several times, or never when no bean is flagged.
     */
    private void payReport(String flyingResult, List<FlyingPayReportBean> list, OptCallBack callBack) {
        try {
            if (list == null || list.isEmpty()) {
                callResult("2", "解析付费回传data失败", flyingResult, null, callBack);
                return;
            }

            for (FlyingPayReportBean bean : list) {
                //0 否   1 是
                if ("1".equals(bean.getIsCallback())) {
                    Map<String, String> map = new HashMap<>();
                    map.put("eventKey", bean.getEventName());
                    map.put("price", bean.getPrice());
                    // Each answer carries the bean's event name as eventKey and its price, next to
                    // status "1" and the raw reply.
                    callResult("1", "使用付费回传的数据上报", flyingResult, map, callBack);
                }
            }
        } catch (Exception e) {
            MLog.e(e);
            callResult("2", "执行付费回传异常", flyingResult, null, callBack);
        }

    }

    /**
     * Signs "gameCode=<game>&sid=<paramsId>" with HmacSignUtil and lower-cases the result. On an
     * exception it returns "", and the request still goes out with that empty sign.
     */
    private String getSign(String secretKey, String gameCode, String paramsId) {
        String checkSign = "";
        try {
            String checkOriStr = "gameCode=" + gameCode + "&sid=" + paramsId;
            String signStr = HmacSignUtil.HmacSHA1Encrypt(checkOriStr, secretKey);
            checkSign = signStr.toLowerCase();
        }catch (Exception e){
            MLog.e(e);
        }
        return checkSign;
    }

    /**
     * Writes status, message and flyingResult into otherParams, reusing the map it was given, and
     * completes the callback with that flat JSON. Nothing is nested under a data key.
     */
    private void callResult(String status, String message, String flyingResult, Map<String, String> otherParams, OptCallBack<String> callBack) {
        if (otherParams == null) {
            otherParams = new HashMap<>();
        }
        otherParams.put("status", status);
        otherParams.put("message", message);
        otherParams.put("flyingResult", flyingResult);

        if (callBack != null) {
            String callBackInfo = GsonUtil.toJson(otherParams);
            callBack.onComplete(callBackInfo);
        }
    }

    /**
     * The lifecycle hooks below are empty; all work happens in init and check.
     */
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
    public void onStop() {

    }

    @Override
    public void onRestart() {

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
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void initOnApplication(Application application) {

    }
}
