/*
 * Routes tagged log records to event-reporting plugins through PlugRouter. log picks a handler by
 * tag, but only once canPass finds at least one plug in the "EVENT_CATEGORY" category. Each
 * handler parses values[0] as JSON with plugName, eventKey and eventValue, and drops the record
 * when eventKey or eventValue is blank. gameReport also branches on the "type" field inside
 * eventValue: type "5" for a non-Shushu channel goes through an asynchronous price check whose
 * callback rewrites and reports the event. doGameReport then sends to the named channel or, for
 * "all", to the Appsflyer and Firebase plugs only.
 */
package com.melleria.overseas;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.log.Exporter;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.PlugRouter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DataReportExporter extends Exporter {

    /**
     * Filled lazily by canPass and read by the "all" branch of doGameReport, which depends on
     * canPass having run first; log ensures this. volatile makes a set written on one thread
     * visible to the others.
     */
    volatile Set<Plug> mPlugs;

    @Override
    public void log(int level, String tag, String[] keys, String[] values, long time) {
        // Only values[0] is used, and an empty values array throws into the catch below. Records
        // with any other tag are ignored.
        try {
            if ("DATA-REPORT".equals(tag)) {
                if(canPass()){
                    gameReport(values[0]);
                }
            }else if("SDK-REPORT".equals(tag)) {
                if (canPass()) sdkReport(values[0]);
            }else if("FLYING-REPORT".equals(tag)){
                if (canPass()) flyingReport(values[0]);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    private boolean canPass(){
        // The lookup repeats while the router returns null, but once a set is cached it is never
        // refreshed, so an empty cached set keeps blocking every report.
        if (mPlugs == null) {
            mPlugs = PlugRouter.getRouter().getPlugsByCategory("EVENT_CATEGORY");
        }
        if (mPlugs == null || mPlugs.size() < 1) return false;
        return true;
    }

    /**
     * SDK埋点上报，比如付费优化信息发送到舒数
     * @param eventDataJson
     */
    private void sdkReport(String eventDataJson) {
        try {
            MLog.d("SDK传入上报数据：" + eventDataJson);
            JSONObject jsonObject = new JSONObject(eventDataJson);
            String plugName = jsonObject.optString("plugName");
            String eventKey = jsonObject.optString("eventKey");
            // plugName is not checked here, so an empty name is passed to the router as it is.
            if(PreCheck.isAnyBlank(eventKey)){
                MLog.e("SDK数据上报异常：eventKey 为空！");
                return ;
            }
            String eventValue = jsonObject.optString("eventValue");
            if(PreCheck.isAnyBlankOrNull(eventValue)){
                MLog.e("SDK数据上报异常：eventValue 为空！");
                return ;
            }

            // Shushu地方要走异步
            if("ShushuReportPlugin".equalsIgnoreCase(plugName)){
                PlugRouter.getRouter().executeSDKFuncAsync(null, plugName,
                        "sdkReport",
                        eventKey, eventValue);
            }else{
                PlugRouter.getRouter().executeSDKFuncSync(plugName, "eventReport", eventKey, eventValue);
            }

        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * 游戏传入数据上报
     * @param eventDataJson
     */
    private void gameReport(String eventDataJson) {
        try {
            MLog.d("游戏传入上报数据：" + eventDataJson);
            String eventValue;
            String eventKey;
            String channel;
            JSONObject jsonObject = new JSONObject(eventDataJson);
            channel = jsonObject.optString("plugName");
            eventKey = jsonObject.optString("eventKey");
            if(PreCheck.isAnyBlank(eventKey)){
                MLog.e("数据上报异常：eventKey 为空！");
                return ;
            }
            eventValue = jsonObject.optString("eventValue");
            if(PreCheck.isAnyBlankOrNull(eventValue)){
                MLog.e("数据上报异常：eventValue 为空！");
                return ;
            }

            // Both default to "" so that an eventValue that is not JSON still reaches the normal
            // report, with neither type branch taken.
            String type = "";
            String userId = "";
            try {
                JSONObject data = new JSONObject(eventValue);
                type = data.optString("type", "");
                userId = data.optString("userId", "");
            } catch (JSONException e) {
                MLog.e(e);
            }

            // Type "5" skips the normal report here, because reporting happens later in checkPay's
            // callbacks with Shushu excluded. Example: price "699" in cents becomes 6.99 and is
            // sent as "6.99". The current time in milliseconds serves as the order id. Type "4"
            // fires the send-back and then still falls through to the normal report.
            if(isNeedFlyingPayPerf(type, channel)){
                try {
                    JSONObject data = new JSONObject(eventValue);
                    double price = Double.parseDouble(data.getString("price")) / 100.0;
                    String currency = data.getString("currency");
                    String orderId = String.valueOf(System.currentTimeMillis());
                    checkPay(channel, eventKey, eventValue, userId, String.valueOf(price), currency, orderId);
                    return;
                } catch (Exception e) {
                    MLog.e(e);
                    // 解析参数异常，直接上报打点数据
                    doGameReport(channel, eventKey, eventValue, true);
                    ShushuLogHelper.getInstance().payPerfReport(channel, eventKey, eventValue, "", "解析参数发生异常："+e.getMessage(),
                            eventKey, eventValue, null);
                    return;
                }
            }else if("4".equals(type)) {
                // 飞天关键事件投递
                flyingKeyEventSendBack(channel, eventKey, eventValue, userId, String.valueOf(System.currentTimeMillis()));
            }

            // 不是付费性能打点，正常上报
            doGameReport(channel, eventKey, eventValue);

        } catch (Exception e) {
            // Bad outer JSON and any other error end here; the raw input is also passed to
            // ShushuLogHelper's error log.
            MLog.e("数据上报异常 gameReport：", e);
            ShushuLogHelper.getInstance().logDataReportError("gameReport", eventDataJson, "数据上报异常gameReport："+e.getMessage());
        }
    }

    /**
     * 飞天投递
     */
    private void flyingReport(String eventDataJson) {
        try {
            MLog.d("飞天关键事件传入上报数据：" + eventDataJson);
            String channel = "";
            String eventKey = "";
            String eventValue = "";
            JSONObject jsonObject = new JSONObject(eventDataJson);
            channel = jsonObject.optString("plugName");
            eventKey = jsonObject.optString("eventKey");
            if(PreCheck.isAnyBlank(eventKey)){
                MLog.e("飞天关键事件 数据上报异常：eventKey 为空！");
                return ;
            }
            eventValue = jsonObject.optString("eventValue");
            if(PreCheck.isAnyBlankOrNull(eventValue)){
                MLog.e("飞天关键事件 数据上报异常：eventValue 为空！");
                return ;
            }

            // No type inspection happens here, so every valid record goes straight to the normal
            // report, Shushu included.
            doGameReport(channel, eventKey, eventValue);

        } catch (Exception e) {
            MLog.e("飞天关键事件 数据上报异常 gameReport：", e);
            ShushuLogHelper.getInstance().logDataReportError("flyingReport", eventDataJson, "飞天关键事件 数据上报异常flyingReport："+e.getMessage());
        }
    }

    /**
     * 数据上报
     * @param channel
     * @param eventKey
     * @param eventValue
     */
    private void doGameReport(String channel, String eventKey, String eventValue) {
        // This form never skips Shushu. The pay-check paths use the four-argument form with true
        // instead.
        doGameReport(channel, eventKey, eventValue, false);
    }

    /**
     * 数据上报
     * @param channel
     * @param eventKey
     * @param eventValue
     * @param skipShushu 为true时不执行舒数上报
     */
    private void doGameReport(String channel, String eventKey, String eventValue, boolean skipShushu) {
        // A record with no plugName is dropped here, even after it has passed the key and value
        // checks.
        if(PreCheck.isAnyBlankOrNull(channel)){
            MLog.d("传入上报渠道为空，不执行上报");
            return;
        }
        // Only the two plug names below receive the event from the cached set; other plugs in the
        // category, Shushu included, are not sent it.
        if("all".equals(channel)){
            //上报到所有的渠道
            MLog.d("firebase和appsflyer渠道上报: " + mPlugs.size());
            for(Plug plug : mPlugs){
                //单独处理data_report，只上报firebase和appsflyer
                if("AppsflyerLogPlugin".equals(plug.getPlugName()) || "FirebasePlugin".equals(plug.getPlugName())) {
                    sendEventToChannel(plug.getPlugName(), eventKey, eventValue, skipShushu);
                }
            }
        }else{
            //上报到指定渠道
            sendEventToChannel(channel, eventKey, eventValue, skipShushu);
        }
    }

    /**
     * Shushu, matched without regard to case, gets the async "gameReport" call and is skipped
     * entirely when skipShushu is true. Every other name gets the sync "eventReport" call. Errors
     * are logged and not rethrown, so one failing channel does not stop the "all" loop.
     */
    private void sendEventToChannel(String channel, String eventKey, String eventValue, boolean skipShushu){
        try {
            // Shushu地方要走异步
            if("ShushuReportPlugin".equalsIgnoreCase(channel)){
                if (!skipShushu) {
                    PlugRouter.getRouter().executeSDKFuncAsync(null, channel,
                            "gameReport",
                            eventKey, eventValue);
                }
            }else{
                PlugRouter.getRouter().executeSDKFuncSync(channel, "eventReport", eventKey, eventValue);
            }

        }catch (Exception e){
            MLog.e(e);
        }
    }

    /**
     * 是否需要走专门的付费性能打点上报
     * @param eventType
     * @param channel
     * @return
     */
    private boolean isNeedFlyingPayPerf(String eventType, String channel) {
        // Example: type "5" with "FirebasePlugin" gives true; type "5" with "shushureportplugin"
        // gives false, because the match ignores case; any other type gives false.
        if (!"5".equals(eventType)) return false;
        if ("ShushuReportPlugin".equalsIgnoreCase(channel)) return false;
        return true;
    }

    /**
     * 发送订单到飞天优化检查
     * @param channel
     * @param eventKey
     * @param eventValue
     * @param userId
     * @param price
     * @param currency
     * @param orderId
     */
    private void checkPay(String channel, String eventKey, String eventValue, String userId, String price, String currency, String orderId) {
        // The check sends userId, the price in currency units, currency and orderId to
        // "FlyingPayPerfPlugin". The event is reported only from a callback: through
        // dealCheckPayResult, or unchanged with Shushu skipped on error.
        PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
            @Override
            public void onComplete(Object data, Object... obj) {
                Map<String, String> resultMap = null;
                try {
                    // If the data cannot be parsed, resultMap stays null, and dealCheckPayResult
                    // then reports the original event.
                    resultMap = GsonUtil.gson().fromJson(String.valueOf(data), new TypeToken<Map<String, String>>() {}.getType());
                } catch (JsonSyntaxException e) {
                    MLog.e(e);
                }
                dealCheckPayResult(resultMap, channel, eventKey, eventValue);
            }

            @Override
            public void onError(Throwable error) {
                // 请求飞天优化接口异常，直接上报打点数据
                doGameReport(channel, eventKey, eventValue, true);
            }
        }, "FlyingPayPerfPlugin", "check", userId, price, currency, orderId);
    }

    /**
     * 飞天关键事件投递
     * @param channel
     * @param eventKey
     * @param eventValue
     * @param userId
     * @param orderId
     */
    private void flyingKeyEventSendBack(String channel, String eventKey, String eventValue, String userId, String orderId) {
        // The logged-in user's id fills in when eventValue had no userId. The result is only
        // logged, so it never changes the normal report that gameReport makes next.
        if (PreCheck.isAnyBlankOrNull(userId)) {
            userId = UserManager.getInstance().getLoginUser().getUserId();
        }
        PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
            @Override
            public void onComplete(Object data, Object... obj) {
                MLog.e("FlyingSendBackPlugin:"+data);
            }

            @Override
            public void onError(Throwable error) {
                MLog.e(error);
            }
        }, "FlyingSendBackPlugin", "sendBackStart", userId, eventValue, orderId);
    }

    /**
     * 飞天优化接口请求结果处理
     * @param resultMap
     * @param channel
     * @param eventKey
     * @param eventValue
     */
    private void dealCheckPayResult(Map<String, String> resultMap, String channel, String eventKey, String eventValue){
        // The values start as the originals, so a null, empty or non-"1" result leaves
        // payPerfReport describing the unchanged event. That final payPerfReport call runs on
        // every path through this method.
        String toDoEventKey = eventKey;
        String toDoEventValue = eventValue;
        // 优化后的说明及附加参数信息
        String msg = "";
        // 飞天优化接口返回的 flyingResult
        String flyingResult = "";
        try {
            if (resultMap == null || resultMap.isEmpty()) {
                // 请求飞天优化接口错误直接上报打点数据
                doGameReport(channel, toDoEventKey, eventValue, true);
            } else {
                String status = resultMap.get("status");
                msg = resultMap.get("message");
                flyingResult = resultMap.get("flyingResult");
                if (!"1".equals(status)) {
                    // 优化接口未返回成功状态，以原始数据上报
                    doGameReport(channel, toDoEventKey, eventValue, true);
                } else {
                    // 飞天优化后的价格，单位分
                    String optPrice = "";

                    Map<String, String> switchMap = new HashMap<>();

                    // Every top-level field is copied as a string, so numbers and nested objects
                    // appear as their text form in the rewritten JSON.
                    JSONObject eventValueObject = new JSONObject(eventValue);
                    Iterator<String> iterator = eventValueObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = eventValueObject.optString(key);
                        switchMap.put(key, value);
                    }

                    // The rewritten event uses the key from the check result; if that key is
                    // blank, nothing is reported on this path and only msg records why.
                    toDoEventKey = resultMap.get("eventKey");

                    if (!PreCheck.isAnyBlankOrNull(resultMap.get("price"))) {
                        try {
                            String priceFly = resultMap.get("price");
                            //元——》分
                            int priceInt = new BigDecimal(priceFly).multiply(new BigDecimal(100)).intValue();
                            MLog.d("付费优化价格处理 priceFly=" + priceFly + " , priceInt=" + priceInt);
                            optPrice = String.valueOf(priceInt);
                        } catch (NumberFormatException e) {
                            MLog.e(e);
                        }
                    }

                    //替换
                    if (!PreCheck.isAnyBlankOrNull(optPrice)) {
                        //原价格，分
                        switchMap.put("ltOriginalPrice", String.valueOf(switchMap.get("price")));
                        //飞天优化后的价格
                        switchMap.put("price", optPrice);
                    }

                    // When a price was parsed, the old cents value was kept under ltOriginalPrice
                    // and price replaced, for example 699 becoming 499; otherwise the copied
                    // fields go out unchanged.
                    toDoEventValue = GsonUtil.toJson(switchMap);
                    if(!PreCheck.isAnyBlankOrNull(toDoEventKey)){
                        doGameReport(channel, toDoEventKey, toDoEventValue, true);
                    }else{
                        msg += "：eventKey为空";
                    }
                }
            }
        } catch (Exception e) {
            MLog.e(e);
            // 处理结果异常，以原始结果上报维准
            doGameReport(channel, eventKey, eventValue, true);
        }
        // 如果有需要，可进行打点数据 msg 备注
        ShushuLogHelper.getInstance().payPerfReport(channel, toDoEventKey, toDoEventValue, flyingResult, msg, eventKey, eventValue, null);
    }

}
