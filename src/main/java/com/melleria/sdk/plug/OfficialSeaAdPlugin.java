/*
 * Turns rewarded-video requests from the game into IronSource calls and feeds the SDK's ad events
 * back to the game and to log plugins. init reads a server switch set, starts IronSource and its
 * AdQuality module, registers the rewarded-video and impression listeners, and creates a
 * four-thread pool. handleIronsource checks the game's JSON and hands it to that pool, which runs
 * execMethod and then ironSourceExec to query readiness or show an ad. The rewarded-video listener
 * answers through mCallable and mGameParam, which hold whatever the most recent request stored
 * there. Each impression adds its revenue to a stored running total that is reported once it
 * reaches 0.01.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.OfficialAdConfig;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.PlugRouter;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@APlug(name = "OfficialAdPlugin")
public class OfficialSeaAdPlugin extends Plug {
    private final String TAG = "com.melleria.sdk.plug.OfficialAdPlugin";
    private final String MESSAGE_SUCCESS = "success";
    private Activity mActivity;
    private final String PLATFORM_IRONSOURCE = "1";
    private final String TYPE_IRONSOURCE_R_VID = "1";
    private ExecutorService mExecutor = null;
    /**
     * These four fields are written only by handleIronsource after its checks pass; the report
     * methods and the rewarded-video listener read them later, so an event always carries the
     * values of the latest valid request.
     */
    private String mGameParam = "";
    private String mAdType = "";
    private String mAdPlace = "";
    private String mSid = "";

    /**
     * Holds the callback of the latest accepted request, and every asynchronous listener event is
     * sent to it; while it is still null those events go nowhere, because notifyGame skips a null
     * callback.
     */
    private OptCallBack<Object> mCallable = null;

    // IronSource参数及开关
    private String mIronSourceAppKey;
    /**
     * Set only by the IronSource init listener; until it turns true, ironSourceExec refuses every
     * request with status "2".
     */
    private boolean mIsIronSourceInitComplete;
    private boolean mIsIronSourceCheckOpen;
    private boolean mIsIronSourceAdQualityDebugOpen;
    private boolean mIronSourceIsOpen;

    @Override
    public void initOnApplication(Application application) {

    }

    /**
     * Must run before handleIronsource, because the thread pool is created only at its end; a
     * request that arrives earlier meets a null executor, and the resulting exception is routed to
     * the callback's onError.
     */
    @Override
    public void init(Context context) {
        // 是否SDK内部使用IronSource广告
        mIronSourceIsOpen = true;
        // IronSource AdQuality的测试模式是否开启
        mIsIronSourceAdQualityDebugOpen = false;
        // IronSource的集成状态测试是否开启
        mIsIronSourceCheckOpen = false;

        // The defaults are open, no integration check and no AdQuality test mode; only the literal
        // "0" turns ads off and only "1" turns each check on, so a missing or other value keeps
        // the default.
        try {
            // 读取内部IronSource的开关配置
            OfficialAdConfig info = ConfigService.getService().getConfigInfo().getOfficialSeaAdConfig();
            if (null != info) {
                // 服务器配置了参数
                if ("0".equals(info.getOpenIronSourceSwitch())) {
                    mIronSourceIsOpen = false;
                }

                if ("1".equals(info.getIronSourceCheckSwitch())) {
                    mIsIronSourceCheckOpen = true;
                }

                if ("1".equals(info.getIronSourceAdQualityTestSwitch())) {
                    mIsIronSourceAdQualityDebugOpen = true;
                }

                mIronSourceAppKey = info.getIronSourceKey();
            }
        } catch (Exception e) {
            // Any failure while reading config forces ads off, so handleIronsource answers status
            // "30" for the IronSource platform from then on.
            MLog.e(TAG, "OfficialAdConfig配置读取异常:", e);
            // 出现异常强制关闭内部广告行为
            mIronSourceIsOpen = false;
        }

        try {
            MLog.d("IronSource AdQuality测试模式是否开启： " + mIsIronSourceAdQualityDebugOpen);

            // AdQuality starts with the app key taken from config; when the config was null or
            // failed, that key is still unset at this point.
            ISAdQualityConfig.Builder configBuilder = new ISAdQualityConfig.Builder();
            configBuilder.setTestMode(mIsIronSourceAdQualityDebugOpen);

            configBuilder.setAdQualityInitListener(new ISAdQualityInitListener() {
                @Override
                public void adQualitySdkInitSuccess() {
                    MLog.d("ironsource AdQualityInitListener : adQualitySdkInitSuccess");
                }

                @Override
                public void adQualitySdkInitFailed(ISAdQualityInitError error, String message) {
                    MLog.d("ironsource AdQualityInitListener : adQualitySdkInitFailed error=" + error + " ,message=" + message);
                }
            });

            ISAdQualityConfig config = configBuilder.build();
            // Failures here are logged and swallowed so that the main SDK init below still runs.
            IronSourceAdQuality.getInstance().initialize(context, mIronSourceAppKey, config);
        } catch (Exception e1) {
            MLog.e(e1);
        }

        try {
            // The context must be an Activity; if it is not, the cast throws before mActivity is
            // set, IronSource init is skipped, and mActivity stays null for the lifecycle and
            // notify methods.
            mActivity = (Activity) context;
            // Status 1 marks plugin start; the other numbers used with these two reporters are 2
            // available, 3 show requested, 4 opened, 5 closed, 7 show failed, 8 clicked and 10
            // rewarded.
            flyingReport(1, PLATFORM_IRONSOURCE, null);
            shushuReport(1, PLATFORM_IRONSOURCE, null);

            // Impression callbacks go to dealImpressionData, which does the revenue reporting and
            // accumulation.
            IronSource.addImpressionDataListener(new ImpressionDataListener() {
                @Override
                public void onImpressionSuccess(ImpressionData impressionData) {
                    dealImpressionData(impressionData);
                }
            });

            // The listener is set before IronSource.init so that availability events raised during
            // startup are not lost.
            IronSource.setLevelPlayRewardedVideoListener(mRewardedVideoListener);
            IronSource.init(this.mActivity, mIronSourceAppKey, new InitializationListener() {
                @Override
                public void onInitializationComplete() {
                    MLog.d(TAG + " onInitializationComplete");
                    // The integration check runs only after init completes and only when the
                    // server switch asked for it.
                    mIsIronSourceInitComplete = true;
                    MLog.d("IronSource validateIntegration是否开启： " + mIsIronSourceCheckOpen);
                    if (mIsIronSourceCheckOpen) {
                        // 开启集成状态检测
                        IntegrationHelper.validateIntegration(mActivity);
                    }
                }
            });
        } catch (Exception e) {
            MLog.e(TAG, "第三方广告插件初始化失败: ", e);
        }

        // Created outside the try blocks, so the pool exists even when IronSource init failed.
        mExecutor = Executors.newFixedThreadPool(4);
    }

    /**
     * 接收有关 Rewarded Video 广告的通知
     */
    private LevelPlayRewardedVideoListener mRewardedVideoListener = new LevelPlayRewardedVideoListener() {
        /**
         * 在此回调中，广告单元通知它现在准备好显示广告。
         */
        @Override
        public void onAdAvailable(AdInfo adInfo) {
            // Sends game code "1" when adInfo is present and code "0" otherwise, always under
            // status "1"; only the available case is reported with status 2.
            MLog.d(TAG, "ironsource onAdAvailable,adInfo: " + adInfo);
            if (null != adInfo) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", "1");
                map.put("msg", "广告可以播放");
                flyingReport(2, PLATFORM_IRONSOURCE, null);
                shushuReport(2, PLATFORM_IRONSOURCE, null);
                notifyGame("1", MESSAGE_SUCCESS, mGameParam, map, mCallable);
            } else {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", "0");
                map.put("msg", "广告不能播放");
                notifyGame("1", MESSAGE_SUCCESS, mGameParam, map, mCallable);
            }
        }


        /**
         * 此回调通知广告单元没有可播放的广告(无可用的广告)
         */
        @Override
        public void onAdUnavailable() {
            // Pushed to the last request's callback without any request in flight, so the game
            // must tell this from a direct answer by the code in data.
            MLog.d(TAG, " ironsource onAdUnavailable()");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", "0");
            map.put("msg", "广告不能播放");
            notifyGame("1", MESSAGE_SUCCESS, mGameParam, map, mCallable);
        }

        /**
         * 当Rewarded Video开始播放时调用。
         */
        @Override
        public void onAdOpened(AdInfo adInfo) {
            MLog.d(TAG, "ironsource onAdOpened adInfo=" + adInfo);
            flyingReport(4, PLATFORM_IRONSOURCE, null);
            shushuReport(4, PLATFORM_IRONSOURCE, null);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", "3");
            map.put("msg", "显示广告");
            notifyGame("1", MESSAGE_SUCCESS, mGameParam, map, mCallable);
        }

        /**
         * 当Rewarded Video播放失败时调用。
         */
        @Override
        public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
            // The error text is used three times: as the extend field of status 7 and inside the
            // game message for code "6".
            MLog.d(TAG, "ironsource onAdShowFailed,ironSourceError:" + ironSourceError.toString() + " \n adInfo=" + adInfo);
            flyingReport(7, PLATFORM_IRONSOURCE, ironSourceError.toString());
            shushuReport(7, PLATFORM_IRONSOURCE, ironSourceError.toString());
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", "6");
            map.put("msg", "广告播放失败：" + ironSourceError.toString());
            notifyGame("1", MESSAGE_SUCCESS, mGameParam, map, mCallable);
        }

        /**
         * 在点击Rewarded Video时调用。
         */
        @Override
        public void onAdClicked(Placement placement, AdInfo adInfo) {
            MLog.d(TAG, "ironsource onAdClicked,placement:" + placement + " \n adInfo=" + adInfo);
            flyingReport(8, PLATFORM_IRONSOURCE, null);
            shushuReport(8, PLATFORM_IRONSOURCE, null);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", "4");
            map.put("msg", "点击广告");
            // Placement fields give the game the reward name and amount, as in the rewarded event
            // below.
            map.put("placementName", placement.getPlacementName());
            map.put("rewardName", placement.getRewardName());
            map.put("rewardAmount", placement.getRewardAmount());
            notifyGame("1", MESSAGE_SUCCESS, mGameParam, map, mCallable);
        }

        /**
         * 用户应获得奖励时调用
         */
        @Override
        public void onAdRewarded(Placement placement, AdInfo adInfo) {
            // Code "2" is the signal for the game to grant the reward; it is separate from the
            // close event, code "5", which comes through onAdClosed.
            MLog.d(TAG, "ironsource onAdRewarded,placement:" + placement + " \n adInfo=" + adInfo);
            flyingReport(10, PLATFORM_IRONSOURCE, null);
            shushuReport(10, PLATFORM_IRONSOURCE, null);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", "2");
            map.put("msg", "发放视频奖励状态");
            map.put("placementName", placement.getPlacementName());
            map.put("rewardName", placement.getRewardName());
            map.put("rewardAmount", placement.getRewardAmount());
            notifyGame("1", MESSAGE_SUCCESS, mGameParam, map, mCallable);
        }

        /**
         * 关闭rewarded Video时调用
         */
        @Override
        public void onAdClosed(AdInfo adInfo) {
            MLog.d(TAG, " ironsource onAdClosed adInfo=" + adInfo);
            flyingReport(5, PLATFORM_IRONSOURCE, null);
            shushuReport(5, PLATFORM_IRONSOURCE, null);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", "5");
            map.put("msg", "关闭广告");
            notifyGame("1", MESSAGE_SUCCESS, mGameParam, map, mCallable);
        }
    };

    /**
     * The expected param is a JSON object with adPlatform, adType, business, place and userId;
     * business "1" asks whether a video is ready, "2" shows one at the given place. A null
     * callback is only logged, since no caller could receive a reply.
     */
    @APlugFunc
    public void handleIronsource(final OptCallBack callable, final String param) {
        try {
            if (null == callable) {
                MLog.e(TAG, "传入回调为空！");
                return;
            }

            if (PreCheck.isAnyBlankOrNull(param)) {
                MLog.e(TAG, "param 参数不能为空！");
                notifyGame("2", "param 参数不能为空！", param, callable);
                return;
            }

            // Stored before parsing, so even a request that fails the checks below replaces the
            // callback and param that later listener events use.
            mCallable = callable;
            mGameParam = param;
            // Gson parses into a raw Map; a non-string value reaches the checks below as the text
            // String.valueOf gives it.
            Map map = GsonUtil.fromJson(param, Map.class);
            if (null == map || map.size() < 1) {
                MLog.e(TAG, "参数解析异常，请检查！");
                notifyGame("2", "参数解析异常，请检查！", param, callable);
                return;
            }

            // String.valueOf turns a missing key into the text "null", which the blank checks below
            // reject as they reject an empty one.
            final String adPlatform = String.valueOf(map.get("adPlatform"));
            final String adType = String.valueOf(map.get("adType"));
            final String business = String.valueOf(map.get("business"));
            final String place = String.valueOf(map.get("place"));
            final String sid = String.valueOf(map.get("userId"));

            // 检查控制是否开启
            if (!isOpen(adPlatform)) {
                MLog.e(TAG, "功能不可用:" + adPlatform);
                notifyGame("30", "功能不可用:" + adPlatform, param, callable);
                return;
            }

            // The switch check above runs first, so a disabled platform answers "30" even when
            // other fields are blank.
            if (PreCheck.isAnyBlankOrNull(adPlatform)) {
                MLog.e(TAG, "adPlatform为空！");
                notifyGame("2", "adPlatform为空！", param, callable);
                return;
            }

            if (PreCheck.isAnyBlankOrNull(adType)) {
                MLog.e(TAG, "adType为空！");
                notifyGame("2", "adType为空！", param, callable);
                return;
            }

            if (PreCheck.isAnyBlankOrNull(business)) {
                MLog.e(TAG, "business为空！");
                notifyGame("2", "business为空！", param, callable);
                return;
            }

            // business非1时，place和sid为必填参数
            if (!"1".equals(business)) {
                if (PreCheck.isAnyBlankOrNull(place)) {
                    MLog.e(TAG, "place为空！");
                    notifyGame("2", "place为空！", param, callable);
                    return;
                }
                if (PreCheck.isAnyBlankOrNull(sid)) {
                    MLog.e(TAG, "sid为空！");
                    notifyGame("2", "sid为空！", param, callable);
                    return;
                }
            }

            // These are saved only after validation, so a rejected request leaves the report
            // fields of the previous one in place.
            mAdType = adType;
            mAdPlace = place;
            mSid = sid;
            // Work leaves the caller's thread here; results come back through notifyGame, which
            // posts to the UI thread.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    execMethod(adPlatform, adType, business, place, sid, param, callable);
                }
            });
        } catch (Exception e) {
            MLog.e(TAG, "start 发生异常！", e);
            notifyGame(e, callable);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        try {
            // IronSource gets lifecycle calls only when init managed to set mActivity.
            if (null != mActivity) IronSource.onResume(mActivity);
        } catch (Exception e) {
            MLog.e(TAG, e);
        }
    }

    @Override
    public void onPause() {
        try {
            if (null != mActivity) IronSource.onPause(mActivity);
        } catch (Exception e) {
            MLog.e(TAG, e);
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Only the IronSource platform has a switch; any other value is treated as open and is refused
     * later in execMethod.
     */
    private boolean isOpen(String adPlatform) {
        switch (adPlatform) {
            case PLATFORM_IRONSOURCE:// ironsource的开关
                return mIronSourceIsOpen;
            default:
                return true;
        }
    }

    /**
     * Platform "1" is the only one handled; everything else gets status "2". Exceptions from the
     * chosen branch become onError on the callback.
     */
    private void execMethod(String adPlatform, String adType, String business, String place, String sid, final String param, final OptCallBack<Object> callable) {
        try {
            switch (adPlatform) {
                case PLATFORM_IRONSOURCE:
                    ironSourceExec(adType, business, place, sid, param, callable);
                    break;
                default:
                    MLog.e(TAG, "当前不支持该广告平台");
                    notifyGame("2", "当前不支该该广告平台", param, callable);
                    break;
            }
        } catch (Exception e) {
            MLog.e(TAG, e);
            notifyGame(e, callable);
        }
    }

    /**
     * ironsource adType了类型选择
     */
    private void ironSourceExec(String adType, String business, String place, String sid, final String param, final OptCallBack<Object> callable) {

        // Checked on each call rather than waited on, so the game should retry after a "2" answer.
        if (!mIsIronSourceInitComplete) {
            MLog.e(TAG, "ironsource初始化尚未完成");
            notifyGame("2", "ironsource初始化尚未完成", param, callable);
            return;
        }

        switch (adType) {
            // 激励视频
            case TYPE_IRONSOURCE_R_VID:
                // 是否加载完成
                if ("1".equals(business)) {
                    // A synchronous check: the answer goes back at once to this request's callback
                    // and param, not through the listener.
                    boolean isReady = IronSource.isRewardedVideoAvailable();
                    Map<String, Object> map = new HashMap<String, Object>();
                    if (isReady) {
                        map.put("code", "1");
                        map.put("msg", "广告可以播放");
                    } else {
                        map.put("code", "0");
                        map.put("msg", "广告不能播放");
                    }
                    notifyGame("1", MESSAGE_SUCCESS, param, map, callable);
                }
                // 展示
                else if ("2".equals(business)) {
                    // Status 3 is reported before the show call, so it is logged even when
                    // showRewardedVideo throws.
                    flyingReport(3, PLATFORM_IRONSOURCE, null);
                    shushuReport(3, PLATFORM_IRONSOURCE, null);
                    try {
                        // The outcome reaches the game later through mRewardedVideoListener; a
                        // business value other than "1" or "2" falls through to break without any
                        // reply.
                        IronSource.showRewardedVideo(place);
                    } catch (Exception e) {
                        MLog.e(TAG, e);
                        notifyGame("2", "IronSource.showRewardedVideo发生异常", param, callable);
                    }
                }
                break;
            default:
                MLog.d(TAG, "不存在对应的adType:" + adType);
                notifyGame("2", "不存在对应的adType:" + adType, param, callable);
                break;
        }
    }

    /**
     * Sends only status, message and param, with an empty data map.
     */
    private void notifyGame(String status, String message, String param, final OptCallBack<Object> callable) {
        notifyGame(status, message, param, null, callable);
    }

    /**
     * Builds {"status","message","data"} and always adds the request param under data.param; for
     * example status "1" with map {code:"0"} gives data {code:"0", param:…}. The caller's map is
     * modified in place.
     */
    private void notifyGame(String status, String message, String param, Map<String, Object> data, final OptCallBack<Object> callable) {
        try {
            // An empty map and null are treated the same, both replaced with a fresh map.
            if (null != data && data.size() <= 0) {
                data = null;
            }
            if (null == data) {
                data = new HashMap<String, Object>();
            }

            data.put("param", param);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("status", status);
            params.put("message", message);
            params.put("data", data);

            MLog.d(TAG, "通知游戏参数：" + GsonUtil.toJson(params));
            final String callbackJson = GsonUtil.toJson(params);
            // Delivery is posted to the UI thread; if mActivity is null this call throws, and the
            // catch turns it into onError.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (null != callable) {
                        callable.onComplete(callbackJson);
                    }
                }
            });
        } catch (Exception e) {
            MLog.e(TAG, e);
            notifyGame(e, callable);
        }
    }

    /**
     * Posts to the UI thread when an activity exists, otherwise calls onError on the current
     * thread.
     */
    private void notifyGame(Exception e, final OptCallBack<Object> callable) {
        if (null != mActivity) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != callable) {
                        callable.onError(e);
                    }
                }
            });
        } else {
            if (null != callable) {
                callable.onError(e);
            }
        }
    }

    /**
     * 飞天广告日志上报
     */
    private void flyingReport(int status, String adPlatform, String extend) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            // Status goes out as a string here, while shushuReport below sends it as a number.
            map.put("status", String.valueOf(status));
            map.put("adPlatform", adPlatform);
            map.put("adType", mAdType);
            map.put("place", mAdPlace);
            map.put("sid", mSid);
            map.put("extend", extend);
            // Delivered synchronously through the plugin router to the sdkReport function of the
            // plugin named in the call; failures are only logged.
            PlugRouter.getRouter().executeSDKFuncSync("FlyingAdLogPlugin", "sdkReport", GsonUtil.gson().toJson(map));
        } catch (Exception e) {
            MLog.e(TAG, "飞天上报发生异常 ", e);
        }
    }

    /**
     * 数数广告日志上报
     */
    private void shushuReport(int status, String adPlatform, String extend) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            // Same fields as flyingReport plus a fixed logType, with status kept as an int.
            map.put("status", status);
            map.put("adPlatform", adPlatform);
            map.put("adType", mAdType);
            map.put("place", mAdPlace);
            map.put("sid", mSid);
            map.put("extend", extend);
            map.put("logType", "OfficialSeaAd");
            ShushuLogHelper.getInstance().doSdkIronSourceLogReport(GsonUtil.gson().toJson(map));
        } catch (Exception e) {
            MLog.e(TAG, e);
        }
    }

    /**
     * 处理广告返回数据
     */
    private void dealImpressionData(ImpressionData impressionData) {
        // Each impression is logged as a revenue event, sent under two event names, and added to
        // the stored total; any exception, including a null revenue failing to unbox, ends in the
        // -102 event.
        MLog.d(TAG, "收到ImpressionData对象=" + impressionData);
        try {
            // A null impression is logged with code -101 and adds nothing to the total.
            if (impressionData == null) {
                MLog.d(TAG, "收到ImpressionData is null： " + impressionData);

                Map<String, Object> map = new HashMap<>();
                map.put("extendMsg", "收到广告ImpressionData数据[-101]");
                ShushuLogHelper.getInstance().seaIsAdRevenueEvent(map);

                return;
            }

            MLog.d(TAG, "收到ImpressionData.getAllData() ： " + impressionData.getAllData());
            String allData = impressionData.getAllData().toString();
            Map<String, Object> map = new HashMap<>();
            map.put("extendMsg", "收到广告ImpressionData数据");

            Map<String, Object> params = new HashMap<>();
            params.put("impressionData", allData);
            map.put("params", params);
            ShushuLogHelper.getInstance().seaIsAdRevenueEvent(map);

            // Unboxed to a primitive, so a null revenue throws here and is handled by the catch.
            Double d = impressionData.getRevenue();
            double dValue = d;

            Map<String, Object> values = new HashMap<>();
            values.put("lt_ad_platform", "ironSource");
            values.put("lt_ad_network", impressionData.getAdNetwork());
            values.put("lt_ad_unit", impressionData.getAdUnit());
            values.put("lt_ad_instance_name", impressionData.getInstanceName());
            values.put("lt_ad_currency", "USD");
            values.put("lt_ad_price", String.valueOf(dValue));
            values.put("lt_ad_impression_data", allData);

            // 多维度收入上报
            values.put("type", "9997");
            // The map is serialized at each call, so changing type afterwards does not alter a
            // report already built.
            report("ad_impression", GsonUtil.toJson(values));
            values.put("type", "9998");
            report("Ad_Impression_Revenue", GsonUtil.toJson(values));

            // 广告价值累积上报
            double revenueValue = getValue();
            // Example: a stored 0.004 plus 0.003 gives 0.007, which is below the limit and saved;
            // a next impression of 0.005 makes about 0.012, which is reported and resets the store
            // to 0.
            double calcValue = dValue + revenueValue;
            MLog.d(TAG, String.format("缓存的价格=%s, 本次价格=%s , 累加后的价格=%s", revenueValue, d, calcValue));

            // Once the limit is reached, the price field carries the whole accumulated amount
            // instead of this impression's revenue.
            if (calcValue >= 0.01) {
                // 累计金额达到0.01以上时上报并清空缓存
                values.put("lt_ad_price", String.valueOf(calcValue));
                values.put("type", "9999");
                // The store is cleared before reporting, so a failing report cannot make the same
                // amount count twice.
                saveValue(0);
                report("Total_Ads_Revenue_001", GsonUtil.toJson(values));
            } else {
                saveValue(calcValue);

                Map<String, Object> maps = new HashMap<>();
                maps.put("extendMsg", "上报广告变现累计金额<0.01");

                Map<String, Object> paramss = new HashMap<>();
                paramss.put("impressionData", allData);
                paramss.put("cacheRevenue", revenueValue);
                paramss.put("totalRevenue", calcValue);
                maps.put("params", paramss);

                ShushuLogHelper.getInstance().seaIsAdRevenueEvent(maps);
            }
        } catch (Exception e) {
            MLog.e(e);
            Map<String, Object> map = new HashMap<>();
            map.put("extendMsg", "处理广告返回数据异常[-102]:" + e.getMessage());
            ShushuLogHelper.getInstance().seaIsAdRevenueEvent(map);
        }
    }

    /**
     * 上报
     *
     * @param eventName  事件名称
     * @param eventValue 事件数据
     */
    private void report(String eventName, String eventValue) {
        // Builds one parameter map per target plugin name and writes each to the DATA-REPORT log
        // tag as JSON; a failure is logged with code -103 together with the event name and data.
        MLog.d(TAG, String.format("广告Impression上报 eventName=%s , eventValue=%s", eventName, eventValue));
        try {
            Map<String, Object> appsflyerParams = new HashMap<String, Object>();
            appsflyerParams.put("plugName", "AppsflyerLogPlugin");
            appsflyerParams.put("eventKey", eventName);
            appsflyerParams.put("eventValue", eventValue);
            MLog.d("DATA-REPORT", GsonUtil.toJson(appsflyerParams));

            Map<String, Object> firebaseParams = new HashMap<String, Object>();
            firebaseParams.put("plugName", "FirebasePlugin");
            firebaseParams.put("eventKey", eventName);
            firebaseParams.put("eventValue", eventValue);
            MLog.d("DATA-REPORT", GsonUtil.toJson(firebaseParams));
        } catch (Exception e) {
            MLog.e(e);
            Map<String, Object> map = new HashMap<>();
            map.put("extendMsg", "上报广告返回数据异常[-103]:" + e.getMessage());
            map.put("reportEventName", eventName);
            map.put("reportEventData", eventValue);
            ShushuLogHelper.getInstance().seaIsAdRevenueEvent(map);
        }
    }

    /**
     * 保存本地广告变现缓存金额
     *
     * @param calcValue 金额
     */
    private void saveValue(double calcValue) {
        // The running total lives in a named key-value file, so it carries over between sessions.
        KVUtil.getKVService().getCustomizeKV("taichi_troas_file").putDouble("TaichiTroasCache", calcValue);
    }

    /**
     * 获取本地广告变现缓存金额
     */
    private double getValue() {
        // Returns 0 when nothing has been stored yet, which starts the first sum from zero.
        return KVUtil.getKVService().getCustomizeKV("taichi_troas_file").getDouble("TaichiTroasCache", 0);
    }
}
