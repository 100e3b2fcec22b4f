/*
 * Sends ad playback events to a reporting endpoint and passes the outcome back to the caller as
 * JSON. init reads the game, channel, package and version once, along with the plug's config, and
 * sets two flags that every report checks: mIsOpen (the switch) and mIsInitSuccess (config found
 * and loaded). eventReport validates its JSON argument and answers through an OptCallBack, while
 * sdkReport checks only status and reports with no callback. Both hand off to execReport, which
 * builds and signs the body, and then to doReport, which posts it and retries on failure.
 * notifyGame wraps every outcome in a status/message/data envelope.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.melleria.base.utils.ApkUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.FlyingAdLogConfig;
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
import java.util.Map;

import org.json.JSONObject;

/***
 * 飞天广告上报
 */
@APlug(name = "FlyingAdLogPlugin")
public class FlyingAdLog  extends Plug {
    /**
     * Set only when init finds config and the switch is not "0". It stays false after a failed or
     * disabled init, so reports answer "2" unless mIsOpen is already false.
     */
    private boolean mIsInitSuccess = false;
    private String mIronsourceUrl; //ironsource
    /**
     * Open by default from init, and only an openSwitch of "0" turns it off. eventReport then
     * answers "30" before it looks at mIsInitSuccess.
     */
    private boolean mIsOpen;
    private String mGame = "";
    private String mChannelId = "";
    private String mSecretKey;
    private String mPkgVerName;
    private String mPackageName= "";
    /**
     * Retry budget handed to doReport. Each failure recurses with one less, and it gives up only
     * when a failure arrives at 0, so 3 means up to 4 requests in all.
     */
    private static int TIMES_PUSH = 3;
    private Context mContext;


    /**
     * The Plug lifecycle hooks below do nothing here; all work happens in init and the report
     * functions.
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
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void init(Context context) {
        mContext = context;
        // mIsOpen is set before the try, so a missing config or an exception still leaves the
        // feature open, and mIsInitSuccess being false carries the failure.
        mIsOpen = true;
        try{
            mGame = ConfigService.getService().getGameInfo().getGame();
            mChannelId = ConfigService.getService().getGameInfo().getChannel();
            mPackageName = mContext.getPackageName();
            mPkgVerName = ApkUtil.getVersionName(mContext) + "";
            // The default endpoint comes from another plug through the router. A configured URL
            // replaces it below only when it is non-blank and starts with "http".
            mIronsourceUrl = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getFlyingDefaultUrl");
            FlyingAdLogConfig flyingADLogConfig = ConfigService.getService().getConfigInfo().getFlyingAdLogConfig();
            if(flyingADLogConfig != null){
                String openSwitch = flyingADLogConfig.getOpenSwitch();
                if("0".equals(openSwitch)){
                    mIsOpen = false;
                    // Returning here leaves mIsInitSuccess false, but callers check mIsOpen first
                    // and so see "30", not "2".
                    return;
                }

                mSecretKey = flyingADLogConfig.getSecretKey();
                String ironSource = flyingADLogConfig.getIronsourceUrl();
                if (!PreCheck.isAnyBlankOrNull(ironSource) && ironSource.startsWith("http")){
                    mIronsourceUrl = ironSource;
                }
            }else{
                MLog.e("FlyingAdLog | 初始化失败,无配置");
                mIsInitSuccess = false;
                return;
            }

            // Reached only when config exists and the switch is not "0".
            mIsInitSuccess = true;
        }catch (Exception e){
            MLog.e("飞天初始化失败", e);
            mIsInitSuccess = false;
        }
    }

    @Override
    public void initOnApplication(Application application) {

    }

    /**
     * 广告上报
     */
    @APlugFunc(value = "eventReport")
    public void eventReport(final OptCallBack callBack, String jsonInfo){
        // Each failed check answers once through notifyGame with status "2" ("30" when switched
        // off) and echoes jsonInfo back as data.param. A null callBack only logs, since there
        // would be nowhere to answer.
        try{
            if(callBack == null){
                MLog.e("传入回调为空！");
                return;
            }

            if(!mIsOpen){
                MLog.e("功能不可用！");
                notifyGame("30", "功能不可用！", jsonInfo, callBack);
                return;
            }

            if(!mIsInitSuccess){
                MLog.e("初始化失败！");
                notifyGame("2", "初始化失败！", jsonInfo, callBack);
                return;
            }

            // An empty JSON object fails the size check, just as a null parse result does.
            Map<String, Object> argMap = GsonUtil.fromJson(jsonInfo, Map.class);
            if(argMap == null || argMap.size() < 1){
                MLog.e("参数解析异常，请检查！");
                notifyGame("2", "参数解析异常，请检查！", jsonInfo, callBack);
                return;
            }

            // String.valueOf turns an absent key into the text "null", which the blank check rejects.
            String status = String.valueOf(argMap.get("status"));
            if(PreCheck.isAnyBlankOrNull(status)){
                MLog.e("status为空！");
                notifyGame("2", "status为空！", jsonInfo, callBack);
                return;
            }

            // A JSON number arrives from Gson as a Double, e.g. "4.0", so the status is read as a
            // number and truncated. Text that is not a number throws here, and the catch below then
            // reports through callBack.onError instead of notifyGame.
            int state = Double.valueOf(status).intValue();
            // Platform, type, place and userId are required only on this path; sdkReport skips
            // these checks.
            String adPlatform = String.valueOf(argMap.get("adPlatform"));
            if(PreCheck.isAnyBlankOrNull(adPlatform)){
                MLog.e("adPlatform为空！");
                notifyGame("2", "adPlatform为空！", jsonInfo, callBack);
                return;
            }

            String adType = String.valueOf(argMap.get("adType"));
            if(PreCheck.isAnyBlankOrNull(adType)){
                MLog.e("adType为空！");
                notifyGame("2", "adType为空！", jsonInfo, callBack);
                return;
            }

            String adPlace = String.valueOf(argMap.get("place")); //广告位置
            if(PreCheck.isAnyBlankOrNull(adPlace)){
                MLog.e("place为空！");
                notifyGame("2", "place为空！", jsonInfo, callBack);
                return;
            }

            // The game sends the user id under "userId", and it is forwarded as sid in both the
            // report body and the signature.
            String sid = String.valueOf(argMap.get("userId"));
            if(PreCheck.isAnyBlankOrNull(sid)){
                MLog.e("userId为空！");
                notifyGame("2", "userID为空！", jsonInfo, callBack);
                return;
            }
            String extend = String.valueOf(argMap.get("extend"));
            // execReport answers the callback itself, later, on success or failure, so nothing
            // more happens here.
            execReport(state, adPlatform, adType, adPlace, sid, extend, jsonInfo, callBack);
        }catch (Exception e){
            MLog.e("start异常：", e);
            if(callBack != null){
                callBack.onError(e);
            }
        }
    }

    /**
     * sdk 上报
     * @param jsonInfo 操作信息
     */
    @APlugFunc(value = "sdkReport")
    public void sdkReport(String jsonInfo){
        // Same path as eventReport, but with a null callback every notifyGame call builds its JSON
        // and then sends nothing, so outcomes show up only in the log.
        try{
            if(!mIsOpen){
                MLog.e("[sdk]功能不可用！");
                return;
            }
            if(!mIsInitSuccess){
                MLog.e("[sdk]初始化失败！");
                return;
            }

            Map<String, Object> argMap = GsonUtil.fromJson(jsonInfo, Map.class);
            if(argMap == null || argMap.size() < 1){
                MLog.e("[sdk]参数解析异常，请检查！");
                return;
            }

            String status = String.valueOf(argMap.get("status"));
            if(PreCheck.isAnyBlankOrNull(status)){
                MLog.e("[sdk]status为空！");
                return;
            }

            int state = Double.valueOf(status).intValue();
            String adPlatform = String.valueOf(argMap.get("adPlatform"));
            String adType = String.valueOf(argMap.get("adType"));
            String place = String.valueOf(argMap.get("place")); //广告位置
            // Unlike eventReport, the user id is read from the "sid" key here, and the other
            // fields pass through even when absent, as the text "null".
            String sid = String.valueOf(argMap.get("sid"));
            String extend = String.valueOf(argMap.get("extend"));

            execReport(state, adPlatform, adType, place, sid, extend, jsonInfo, null);
        }catch (Exception e){
            MLog.e("sdkReport异常：", e);
        }
    }

    private void execReport(int state, String adPlatform, String adType, String place, String sid, String extend, String jsonInfo, final OptCallBack callBack){
        // Stays empty unless adPlatform is "1", so any other platform gives doReport an empty url
        // and sends an empty media field.
        String baseUrl = "";
        try{
            Map<String, Object> msgMap = new HashMap<>();
            msgMap.put("gameCode", mGame);
            msgMap.put("bundleId", mPackageName);
            msgMap.put("channel", mChannelId);
            msgMap.put("clientVer", mPkgVerName);

            // The account is the channel id joined to the sid, e.g. channel "gp" and sid "123"
            // give "gp123". The body and the signature use the same value.
            String account = mChannelId + sid;
            msgMap.put("account", mChannelId + sid);
            msgMap.put("timestamp", System.currentTimeMillis() + "");
            msgMap.put("sid", sid);
            msgMap.put("status", state);
            msgMap.put("place", place);
            // Only adType "1" gets a type label; any other value sends an empty placeType.
            msgMap.put("placeType", "1".equals(adType) ? "激励视频" : ""); //广告类型
            String mediaSource = ""; //广告来源（ironsource）
            if("1".equals(adPlatform)){ //ironSource
                baseUrl = mIronsourceUrl;
                mediaSource = "ironsource";
            }
            msgMap.put("media", mediaSource);
            msgMap.put("extend", extend);

            // The signed text joins account, channel, gameCode and sid in alphabetical key order,
            // e.g. "account=gp123&channel=gp&gameCode=g1&sid=123". The other body fields,
            // timestamp included, are not covered by the sign.
            String orginSignStr = "account=" + account + "&channel=" + mChannelId + "&gameCode=" + mGame + "&sid=" + sid;
            String signRetStr = HmacSignUtil.HmacSHA1Encrypt(orginSignStr, mSecretKey);
            signRetStr = signRetStr.toLowerCase(); //转小写
            msgMap.put("sign",signRetStr);
            doReport(baseUrl, msgMap, jsonInfo, TIMES_PUSH, callBack);
        }catch (Exception e){
            MLog.e("上报参数处理出现异常 ", e);
            // Any exception while building or signing ends the report with status "2", and no
            // request is sent.
            notifyGame("2", "上报参数处理出现异常！", jsonInfo, callBack);
        }
    }

    /**
     * Posts msgMap as JSON to url with a timeout of 5. currReportTimes counts the retries left,
     * and each retry re-posts the same map, so it resends the original timestamp and sign.
     */
    private void doReport(final String url, final Map<String, Object> msgMap, final String gameCallBackMsg, final int currReportTimes,final OptCallBack callBack){
        String params = "";
        try {
            // If serialization fails the body stays "" and the request still goes out.
            params = GsonUtil.gson().toJson(msgMap);
        }catch (Exception e){
            MLog.e(e);
        }
        HttpManager.getInstanse().httpRequest()
                .postJson()
                .url(url)
                .setTimeout(5)
                .addJsonStr(params)
                .execute( new StringCallback() {
                    @Override
                    public void onError(Throwable throwable, long statusCode) {
                        // Traced with TIMES_PUSH 3: failures at 3, 2 and 1 recurse, and the
                        // failure at 0 lands here and answers "2" with the error text.
                        if(currReportTimes < 1){
                            MLog.d("FlyingAdLog | report fail 已经重推3次");
                            notifyGame("2", "fail:" + throwable.getMessage(), gameCallBackMsg, callBack);
                            return ;
                        }
                        doReport(url, msgMap, gameCallBackMsg, currReportTimes - 1, callBack);
                    }

                    @Override
                    public void onResponse(String response, long statusCode, double progress, double speed) {
                        try{
                            // A blank body counts as a failure and draws on the same retry budget
                            // as a network error.
                            if(PreCheck.isAnyBlankOrNull(response)){
                                if(currReportTimes < 1){
                                    MLog.d("FlyingAdLog | report fail 已经重推3次");
                                    notifyGame("2", "fail:" + response, gameCallBackMsg, callBack);
                                    return ;
                                }
                                doReport(url, msgMap, gameCallBackMsg, currReportTimes - 1, callBack);
                                return;
                            }
                            // A body that is not JSON, or has no "status", throws into the catch
                            // below, which answers "2" without retrying.
                            JSONObject result = new JSONObject(response);
                            int status = result.getInt("status");
                            // Server status 0 means accepted. Any other value puts the server's
                            // status and message into data next to param.
                            if(status == 0){
                                notifyGame("1", "success", gameCallBackMsg, callBack);
                            }else{
                                // getString throws when "message" is missing, which also ends in
                                // the catch.
                                String msg = result.getString("message");
                                Map<String, Object> tempMap = new HashMap<>();
                                tempMap.put("status", status);
                                tempMap.put("message", msg);
                                notifyGame("2", msg, gameCallBackMsg, GsonUtil.toJson(tempMap), callBack);
                            }
                        }catch (Exception e){
                            MLog.e(e);
                            notifyGame("2", "解析回应异常", gameCallBackMsg, callBack);
                        }
                    }
                });
    }

    /**
     * Shorthand for answers that carry nothing in data but the echoed request.
     */
    private void notifyGame(final String status, final String message, final String jsonInfo, OptCallBack callBack){
        notifyGame(status, message, jsonInfo, null, callBack);
    }

    /**
     * Builds {"status":..., "message":..., "data":{...}}. data is otherJsonInfo parsed to a map
     * (or an empty map), plus "param" holding the caller's original jsonInfo string.
     */
    private void notifyGame(final String status, final String message, final String jsonInfo, final String otherJsonInfo, OptCallBack callBack){
       try{
           Map<String, Object> argMap = null;
           // A null otherJsonInfo becomes the text "null" here, and the argMap null check below
           // covers any case where nothing usable was parsed.
           if (!PreCheck.isAnyBlankOrNull(String.valueOf(otherJsonInfo))) {
               argMap = GsonUtil.fromJson(String.valueOf(otherJsonInfo), Map.class);
           }
           if (argMap == null) {
               argMap = new HashMap<>();
           }
           argMap.put("param", jsonInfo);

           Map<String, Object> retMap = new HashMap<>();
           retMap.put("status", status);

           retMap.put("message", message);

           retMap.put("data", argMap);
           String retInfo = GsonUtil.toJson(retMap);
           if (callBack != null) {
               callBack.onComplete(retInfo);
           }
       }catch (Exception e) {
           MLog.e(e);
           // If building the JSON fails, the callback gets onError instead of onComplete.
           if (callBack != null) {
               callBack.onError(e);
           }
       }
    }

}
