/*
 * Builds and posts analytics events. report wraps the caller's properties in an envelope holding
 * the app id, game, channel, hashed device id, current user id and a timestamp, then sends it as
 * JSON. Device and account fields stay empty until init and setUser have been called on the one
 * shared instance. The typed helpers below pack their arguments into a properties map and call
 * report, mostly without a callback.
 */
package com.melleria.sdk.utils;

import android.content.Context;

import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.GameConfig;
import com.melleria.config.entity.ShushuConfig;
import com.melleria.sdk.bean.UserBean;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.http.HttpManager;
import com.mtl.framework.http.callback.StringCallback;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.PlugRouter;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the SDK's and the game's events to ShuShu analytics, one JSON event per post, with the
 * game, the device and the logged-in account.
 */
public class ShushuLogHelper {

    private static final ShushuLogHelper INSTANCE = new ShushuLogHelper();

    /**
     * Holds the application context, so keeping it in the static instance does not hold on to an
     * activity. It is null until init, which leaves deviceId empty.
     */
    private Context mContext;
    private UserBean mUser;
    /**
     * The user id seen by the previous doSwitchAccountChangeReport call; null before the first
     * call.
     */
    private String mLastUserId;

    public static ShushuLogHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setUser(UserBean user) {
        mUser = user;
    }

    /**
     * Posts one event; the callback, when given, learns whether ShuShu took it.
     */
    public void report(String eventName, Map<String, Object> properties, SingleCall<? super Boolean> callback) {
        try {
            GameConfig game = ConfigService.getService().getGameInfo();
            ShushuConfig config = ConfigService.getService().getConfigInfo().getShushuConfig();
            // A missing config or blank URL falls back to a URL fetched from a plug. If that
            // lookup fails, the router yields null and the request ends in onError.
            String url = config == null || PreCheck.isAnyBlank(config.getUrl())
                    ? (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getShuShuDefaultUrl") : config.getUrl();
            Map<String, Object> event = new HashMap<>();
            event.put("appId", config == null ? "" : config.getAppId());
            event.put("eventName", eventName);
            event.put("game", game.getGame());
            event.put("channel", game.getChannel());
            event.put("deviceId", mContext == null ? "" : PhoneUtil.getUniqueSerial(mContext));
            event.put("accountId", mUser == null ? "" : mUser.getUserId());
            event.put("time", System.currentTimeMillis());
            event.put("properties", properties);
            // Delivery keeps the request's default main-thread mode, so the network callbacks run
            // on the main thread. Exceptions while building the event, such as a null game config,
            // instead answer false at once on the caller's thread.
            HttpManager.getInstanse().httpRequest().postJson().url(url).setTimeout(10)
                    .addJsonStr(GsonUtil.toJson(event)).execute(new StringCallback() {
                        @Override
                        public void onError(Throwable throwable, long status) {
                            MLog.e("ShushuLogHelper | " + eventName + " not reported", throwable);
                            answer(callback, false);
                        }

                        @Override
                        public void onResponse(String response, long status, double progress, double speed) {
                            Map<?, ?> answer = GsonUtil.fromJson(response, Map.class);
                            // Gson reads numbers in an untyped Map as doubles, so a code of 0
                            // prints as "0.0" and becomes "0" after the replace. A missing code
                            // prints "null" and counts as not reported.
                            answer(callback, answer != null && "0".equals(String.valueOf(answer.get("code")).replace(".0", "")));
                        }
                    });
        } catch (Exception e) {
            MLog.e("ShushuLogHelper | " + eventName + " not reported", e);
            answer(callback, false);
        }
    }

    /**
     * Forwards the outcome only when a callback was given, since most helpers pass null.
     */
    private static void answer(SingleCall<? super Boolean> callback, boolean reported) {
        if (callback != null) {
            callback.call(reported);
        }
    }

    /**
     * Reads the arguments as alternating keys and values: properties("a", 1, "b", x) maps a to 1
     * and b to x, with keys passed through String.valueOf.
     */
    private static Map<String, Object> properties(Object... pairs) {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            properties.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        return properties;
    }

    /**
     * A click of the user, e.g. agreeing to the policies; data is the click's JSON.
     */
    public void clickReport(String name, String data, SingleCall<? super Boolean> callback) {
        report("sdk_click", properties("name", name, "data", data), callback);
    }

    public void bindAccountFuncReport(String func, String name, String message, Map<String, Object> params) {
        report(func, properties("name", name, "message", message, "params", params), null);
    }

    public void doSdkIronSourceLogReport(String logJson) {
        report("sdk_ironsource_log", properties("log", logJson), null);
    }

    public void doSdkLoginResultReport(String result) {
        report("sdk_login_result", properties("result", result), null);
    }

    /**
     * Reports a login whose account differs from the one logged in before.
     */
    public void doSwitchAccountChangeReport() {
        String userId = mUser == null ? null : mUser.getUserId();
        // The first call sends nothing, since there is no earlier account. After a call with A, a
        // later call with user B reports from A to B, and a repeat of the same id sends nothing.
        if (mLastUserId != null && !mLastUserId.equals(userId)) {
            report("sdk_switch_account", properties("from", mLastUserId, "to", userId), null);
        }
        mLastUserId = userId;
    }

    public void logDataReportError(String func, String data, String message) {
        report("sdk_data_report_error", properties("func", func, "data", data, "message", message), null);
    }

    public void payPerfReport(String channel, String eventKey, String eventValue, String flyingResult, String message,
                              String originalEventKey, String originalEventValue, Map<String, Object> extra) {
        report("sdk_pay_perf", properties("channel", channel, "eventKey", eventKey, "eventValue", eventValue,
                "flyingResult", flyingResult, "message", message, "originalEventKey", originalEventKey,
                "originalEventValue", originalEventValue, "extra", extra), null);
    }

    public void seaIsAdRevenueEvent(Map<String, Object> params) {
        // The caller's map is used as the properties directly, without the packing the other
        // helpers do.
        report("sdk_ad_revenue", params, null);
    }
}
