/*
 * Builds signed order parameters from a game's payment JSON, creates the order on a pay server,
 * and later sends the purchase result back to that server. Every outcome is posted on the MBus
 * event bus as a PayCommunicateDataBean. The usual path is getPayForeignParams, then
 * generateGoogleOrder, which starts SeaGooglePayThread to call create_order. dealOrderResponseData
 * then stores the params under the returned leitingNo and posts action type "1" or "2", or posts a
 * failure. After the purchase, seaGooglePayNotifyToServer calls the notify endpoint with retries,
 * and dealNotifyResponseData builds the success bundle from the stored params. All callers share
 * one instance, so mActivity, mCurrency and mOrderParams are shared across orders.
 */
package com.melleria.sdk.plug.pay.manager;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.melleria.base.constant.BaseConstant;
import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.SignUtil;
import com.melleria.config.ConfigService;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.BaseBean;
import com.melleria.sdk.plug.pay.PayReportHelper;
import com.melleria.sdk.plug.pay.data.PayCommunicateDataBean;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.base.Singleton;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.eventbus.MBus;
import com.mtl.framework.http.HttpManager;
import com.mtl.framework.http.callback.StringCallback;
import com.mtl.framework.kv.MKV;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.PlugRouter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Order creation logic
 */
public class OrderManager {

    /**
     * Every caller shares this one instance. mCurrency therefore holds only the most recently
     * prepared order's currency; each created order's params are kept by leitingNo.
     */
    private static final Singleton<OrderManager> SeaOrderManagerSingleton = new Singleton<OrderManager>() {
        // Builds the shared instance. The constructor reads game, channel and pay URL from
        // ConfigService at that moment, so the first getInstance call must come after that config
        // can be read.
        @Override
        public OrderManager create() {
            return new OrderManager();
        }
    };

    /**
     * Channel number read once in the constructor and put into every order's params and signature.
     */
    private String mChannelNo;
    /**
     * Game id read once in the constructor, used the same way as mChannelNo.
     */
    private String mGame;
    /**
     * Base URL for both the create_order and the notify endpoints. It comes from the domain
     * config, or from the plugin fallback when that config is blank.
     */
    protected String mPayOrderUrl;
    /**
     * Overwritten by each getPayForeignParams call and used in that order's signature and params.
     */
    private String mCurrency;
    /**
     * Set by generateGoogleOrder and read later, on the response path, by the 20037 and 20038
     * plugin dialogs and by the 20037 re-order. It is always the activity of the most recent
     * generateGoogleOrder call.
     */
    private Activity mActivity;
    // Each created order's params by its leitingNo, for the success bundle of that order.
    private final Map<String, Map<String, Object>> mOrderParams = Collections.synchronizedMap(new HashMap<>());

    /**
     * Returns the one instance held by the Singleton above, built through its create() method.
     */
    public static OrderManager getInstance() {
        return SeaOrderManagerSingleton.get();
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private OrderManager() {
        mGame = ConfigService.getService().getGameInfo().getGame();
        mChannelNo = ConfigService.getService().getGameInfo().getChannel();
        // Any exception while walking the config chain is logged and leaves mPayOrderUrl unset, so
        // the fallback below takes over.
        try {
            mPayOrderUrl = ConfigService.getService().getConfigInfo().getSdkDomainConfig().getPayUrl();
        } catch (Exception e) {
            MLog.e(e);
        }

        // When no usable pay URL was configured, the CompanyentityPlugin plugin is asked
        // synchronously for a default URL. Its result is cast to String.
        if (PreCheck.isAnyBlankOrNull(mPayOrderUrl)) {
            mPayOrderUrl = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getPayDefaultUrl");
        }
    }


    /**
     * Turns the game's payment JSON into the create_order request map. Returns null when the JSON
     * fails to parse, when productId or userId is blank, or when any step throws, such as a money
     * value that is not numeric. As a side effect it sets mCurrency on the shared instance.
     */
    public Map<String, Object> getPayForeignParams(String jsonPaymentStr) {
        HashMap<String, Object> gameOrderParams = new HashMap<>();
        Map<String, Object> originDataMap;
        try {
            // Gson parses into a plain HashMap, using the class of the empty map above as the
            // target type. Values keep their JSON types, so each field is read below through
            // String.valueOf.
            originDataMap = GsonUtil.gson().fromJson(jsonPaymentStr, gameOrderParams.getClass());
        } catch (Exception e) {
            MLog.e("OrderManager_getPayForeignParams_error:", e);
            return null;
        }

        // Gson yields null rather than throwing for empty input, which is why a separate null
        // check is needed.
        if (originDataMap == null) {
            MLog.e("封装游戏支付参数：原始数据解析失败");
            return null;
        }

        try {
            Map<String, Object> params = new HashMap<>();

            String channelNo = mChannelNo;
            String game = mGame;
            // productId and userId are required: a blank value is logged and the whole method
            // returns null.
            String productId = String.valueOf(originDataMap.get("productId"));
            if (PreCheck.isAnyBlankOrNull(productId)) {
                MLog.d("游戏传入productId为空：" + productId);
                return null;
            }
            String userId = String.valueOf(originDataMap.get("userId"));
            if (PreCheck.isAnyBlankOrNull(userId)) {
                MLog.d("游戏传入userId为空：" + userId);
                return null;
            }
            // Money is read through its string form, so both a JSON number and a numeric string
            // work, and the fraction is dropped. For example, 30.99 becomes 30. A missing money
            // becomes the text "null", which Double.valueOf rejects, and the outer catch then
            // returns null.
            int payMoney = Double.valueOf(String.valueOf(originDataMap.get("money"))).intValue();
            // Defaults to HKD.
            mCurrency = "HKD";
            if (originDataMap.get("currency") != null) {
                mCurrency = String.valueOf(originDataMap.get("currency"));
            }
            // An absent orderId stays "", so the signature and params carry an empty string rather
            // than the text String.valueOf gives for null.
            String gameOrderNo = "";
            //Sometimes the order may not be passed
            if (originDataMap.get("orderId") != null) {
                gameOrderNo = String.valueOf(originDataMap.get("orderId"));
            }

            // Same rule as gameOrderNo: an absent roleId becomes "".
            String roleId = "";
            //Sometimes the role ID may not be passed
            if (originDataMap.get("roleId") != null) {
                roleId = String.valueOf(originDataMap.get("roleId"));
            }

            String productName = String.valueOf(originDataMap.get("productName"));
            String notifyUrl = String.valueOf(originDataMap.get("notifyUri"));
            // A blank notify URI is normalised to "" before it enters the signature.
            if (PreCheck.isAnyBlankOrNull(notifyUrl)) {
                notifyUrl = "";
            }
            String gameArea = String.valueOf(originDataMap.get("zoneId"));

            // The signature covers amount, channel, currency, game, area, order number, notify
            // URL, productId, roleId, userId and the login token, using the key in
            // PayConstant.G_1. The same locals are put into params below, so the signed values and
            // the sent values stay identical. The login token is signed but not sent in the body;
            // SeaGooglePayThread sends it as a header.
            String gkey = PayConstant.G_1;
            String sign = SignUtil.getOrderSign(gkey, payMoney + "", channelNo, mCurrency, game, gameArea, gameOrderNo, notifyUrl, productId, roleId, userId, UserManager.getInstance().getLoginToken());
            params.put("gameOrderNo", gameOrderNo);
            params.put("channelNo", channelNo);
            params.put("game", game);
            params.put("amount", payMoney);
            params.put("currency", mCurrency);
            params.put("sid", userId);
            params.put("roleId", roleId);
            params.put("gameArea", gameArea);
            params.put("notifyUrl", notifyUrl);
            params.put("productName", productName);
            params.put("productId", productId);
            // extInfo is passed through as the parsed object and is not part of the signature.
            params.put("extInfo", originDataMap.get("extInfo"));
            params.put("sign", sign);
            // The device serial is added after signing and is not covered by the signature.
            params.put("serial", PhoneUtil.getSerialno());
            return params;
        } catch (Exception e) {
            MLog.e("SeaOrderManager_getPayForeignParams_exception:", e);
        }

        return null;
    }


    /**
     * Initiate create order request; the result is posted back to the pay channel.
     */
    public void generateGoogleOrder(Activity activity, final Map foreignParams, final Bundle channelPayData) {
        // The network call runs on SeaGooglePayThread, so this method returns at once. Its result
        // arrives only as an MBus event.
        try {
            // Stored before the thread starts so that the response handling and the plugin dialogs
            // use this activity.
            mActivity = activity;
            SeaGooglePayThread googlePayThread = new SeaGooglePayThread(foreignParams, channelPayData);
            googlePayThread.start();
        } catch (Exception e) {
            MLog.e("SeaOrderManager_generateGoogleOrder_error", e);
            // Only a failure to create or start the thread lands here. The caller then gets a -4
            // failure event carrying the params and its own Bundle, marked -204.
            PayCommunicateDataBean dataBean = new PayCommunicateDataBean();
            dataBean.setActionType("4");
            dataBean.setStatus("-4");
            dataBean.setParams(GsonUtil.gson().toJson(foreignParams));
            dataBean.setDataBundle(channelPayData);
            dataBean.setMessage(SeaResUtil.getString("lt_android_pay_fail_msg") + "（-204)");
            payNotifyChannel(dataBean);
        }
    }


    /**
     * Worker thread for one create_order call. As an inner class it uses the outer instance's
     * mPayOrderUrl and its response and failure helpers, so every result goes through the same
     * MBus events.
     */
    class SeaGooglePayThread extends Thread {

        private Map<String, Object> mParams;
        private Bundle mChannelPayData;

        public SeaGooglePayThread(Map params, Bundle channelPayData) {
            mParams = params;
            mChannelPayData = channelPayData;
        }

        @Override
        public void run() {
            // Read before the try block so the catch branch can still report it. It is "" when the
            // params have no productId.
            String productId = OrderManager.getProductId(mParams);
            try {
                String url = mPayOrderUrl + "/sdk/pay/v2/create_order.do";
                // The params are serialised once and reused for the log, the request body, the
                // failure events and the reports.
                final String orderParams = GsonUtil.toJson(mParams);
                MLog.d("下单参数：" + orderParams);

                Map<String, String> headers = new HashMap<>();
                // The login token travels as a header here, in addition to being part of the order
                // signature.
                headers.put("token", UserManager.getInstance().getLoginToken());
                // JSON POST built on HttpManager with a timeout value of 15. The callbacks below
                // decide the outcome.
                HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().postJson().url(url)
                        .addJsonStr(orderParams).addHeaders(headers).setTimeout(15), new StringCallback() {

                    @Override
                    public void onError(Throwable ex, long status) {
                        MLog.e("SeaGooglePayThread_httpRequest_error", ex);
                        String message = SeaResUtil.getString("lt_android_order_fail_msg") + "(Request order exception)[-202]";
                        orderFailNotify("-4", message, orderParams, mChannelPayData);

                        //Initiate order request failed
                        HashMap<String, Object> reportVo = new HashMap<>();
                        reportVo.put("params", orderParams);
                        reportVo.put("response", ex + "");
                        PayReportHelper.getInstance().chargeReport("CreateOrderResult", null, productId, null, reportVo, "onError");
                    }

                    @Override
                    public void onResponse(String response, long status, double progress, double speed) {
                        String leitingNo = getLeitingNoFromResponse(response);
                        HashMap<String, Object> reportVo = new HashMap<>();
                        reportVo.put("response", response);
                        reportVo.put("params", orderParams);
                        reportVo.put("code", status);
                        PayReportHelper.getInstance().chargeReport("CreateOrderResult", leitingNo, productId, null, reportVo, "");

                        dealOrderResponseData(response, mParams, mChannelPayData);
                    }
                });
            } catch (Exception e) {
                // Catches exceptions while building or sending the request. The failure is
                // reported without a leitingNo and posted as -4 with marker -203.
                PayReportHelper.getInstance().chargeReport("CreateOrderResult", null, productId, null, null, "Exception: " + e);
                MLog.e("SeaGooglePayThread_error:", e);
                String message = SeaResUtil.getString("lt_android_order_fail_msg") + "(run exception)[-203]";
                orderFailNotify("-4", message, GsonUtil.gson().toJson(mParams), mChannelPayData);
            }
        }
    }


    /**
     * Reads data.leitingNo from a raw response for reporting only. For
     * {"status":"1","data":{"leitingNo":"A1"}} it returns "A1". When data has no leitingNo,
     * optString gives "". When the text is not JSON or has no data object, an exception is logged
     * and null is returned.
     */
    private String getLeitingNoFromResponse(final String response) {
        try {
            JSONObject responseJson = new JSONObject(response);
            JSONObject dataJson = responseJson.getJSONObject("data");
            return dataJson.optString("leitingNo");
        } catch (Exception e) {
            MLog.e("getLeitingNoFromResponse:", e);
        }
        return null;
    }


    /**
     * Decides the outcome of create_order. Status "1" with a leitingNo starts payment. Status
     * "20037" may retry the whole order after a plugin dialog. Status "20038" shows a dialog and
     * then fails. Every other status, and every parse problem, posts a failure event that carries
     * the caller's Bundle.
     */
    private void dealOrderResponseData(final String response, final Map<String, Object> gameOrderParams, final Bundle channelPayData) {
        try {
            // Gson returns null for empty input, which the next check turns into a -3 failure
            // marked -215.
            BaseBean baseBean = GsonUtil.gson().fromJson(response, new TypeToken<BaseBean>() {
            }.getType());
            if (baseBean == null) {
                String status = "-3";
                String message = SeaResUtil.getString("lt_android_order_fail_msg") + "(order: data null)[-215]";
                orderFailNotify(status, message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                return;
            }
            // A blank or missing status is failed here. This also keeps the switch below from
            // receiving null, which would throw.
            if (PreCheck.isAnyBlankOrNull(baseBean.getStatus())) {
                String message = SeaResUtil.getString("lt_android_order_fail_msg") + "(" + baseBean.getStatus() + ")[-205]";
                orderFailNotify(baseBean.getStatus(), message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                return;
            }
            // Normalises data to a JSON string. String data must itself parse as a JSON object;
            // other data is re-serialised by Gson. If either step throws, dataStr stays "", which
            // every branch below treats as missing data.
            String dataStr = "";
            try {
                if (baseBean.getData() != null) {
                    if (baseBean.getData() instanceof String) {
                        MLog.d("baseBean.getData() instanceof String");
                        dataStr = new JSONObject((String) baseBean.getData()).toString();
                    } else {
                        dataStr = GsonUtil.toJson(baseBean.getData());
                    }
                }
            } catch (Exception e) {
                MLog.e(e);
            }
            final String status = baseBean.getStatus();
            switch (status) {
                case "1":
                    // Success needs a data payload; without one the order fails with -3, marked
                    // -206.
                    if (PreCheck.isAnyBlankOrNull(dataStr)) {
                        String message = SeaResUtil.getString("lt_android_order_fail_msg") + "[-206]" + baseBean.getStatus() + ":" + baseBean.getData();
                        orderFailNotify("-3", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        break;
                    }
                    Map<String, String> dataMap = null;
                    try {
                        // The data payload is parsed into a map so leitingNo can be read. A parse
                        // failure is logged and handled as a null map, giving -4 marked -207.
                        dataMap = GsonUtil.gson().fromJson(dataStr, Map.class);
                    } catch (Exception e) {
                        MLog.e("SeaGooglePayThread_下单返回data数据解析_error：", e);
                    }
                    if (dataMap == null) {
                        String message = SeaResUtil.getString("lt_android_order_fail_msg") + "[-207]";
                        orderFailNotify("-4", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                    } else {
                        final String leitingNo = dataMap.get("leitingNo");
                        // A blank leitingNo fails the order (-208), because later steps and the
                        // success bundle are keyed by it.
                        if (PreCheck.isAnyBlank(leitingNo)) {
                            String message = SeaResUtil.getString("lt_android_order_fail_msg") + "[-208]";
                            orderFailNotify("-4", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        } else {
                            // The order's params are kept under leitingNo for the success
                            // bundle, and leitingNo is also written into the caller's Bundle,
                            // which is changed in place and posted back with the event.
                            mOrderParams.put(leitingNo, gameOrderParams);
                            channelPayData.putString("leitingNo", leitingNo);
                            // The stored isOutAppPay flag picks the action type. A missing value
                            // or "0" gives "1"; any other value gives "2".
                            final String isOutPay = MKV.defaultMKV().getString("isOutAppPay", "0");
                            PayCommunicateDataBean dataBean = new PayCommunicateDataBean();
                            dataBean.setDataBundle(channelPayData);
                            dataBean.setParams(GsonUtil.gson().toJson(gameOrderParams));
                            if ("0".equals(isOutPay)) {
                                //Launch Google Pay
                                dataBean.setActionType("1");
                            } else {
                                //Launch Google Out Pay
                                dataBean.setActionType("2");
                            }
                            // Posted through payNotifyChannelPay so the action type set above
                            // survives. payNotifyChannel would overwrite it with "4".
                            payNotifyChannelPay(dataBean);
                        }
                    }

                    break;

                // The server asks for the birth-choice dialog from JapanCompliancePolicyPlugin,
                // which receives mActivity and the data JSON. The order only continues if that
                // dialog reports "success".
                case "20037":

                    if (PreCheck.isAnyBlankOrNull(dataStr)) {
                        String message = SeaResUtil.getString("lt_android_order_fail_msg") + "[-206]" + baseBean.getStatus() + ":" + baseBean.getData();
                        orderFailNotify("-3", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        break;
                    }
                    PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
                        @Override
                        public void onComplete(Object result, Object... objects) {
                            String resultStr = String.valueOf(result);
                            if ("success".equalsIgnoreCase(resultStr)) {
                                // On "success" the same params and Bundle go through
                                // generateGoogleOrder again. This is a fresh thread and server
                                // call, so another 20037 shows the dialog again.
                                generateGoogleOrder(mActivity, gameOrderParams, channelPayData);
                            } else {
                                // Any other dialog result fails the order with -4, marked -211,
                                // and includes both the status and the result text.
                                String message = String.format("%s[-211](%s)(%s)", SeaResUtil.getString("lt_android_order_fail_msg"), status, resultStr);
                                orderFailNotify("-4", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                            }
                        }

                        @Override
                        public void onError(Throwable ex) {
                            // The plugin call failing is reported as -4 marked -212.
                            String message = SeaResUtil.getString("lt_android_order_fail_msg") + "[-212]" + status;
                            orderFailNotify("-4", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        }
                    }, "JapanCompliancePolicyPlugin", "showBirthChooseDialog", mActivity, dataStr);

                    break;
                // The recharge-limit dialog is only shown: both of its callbacks end in a -4
                // failure, marked -209 or -210, so this status never leads to payment.
                case "20038":
                    if (PreCheck.isAnyBlankOrNull(dataStr)) {
                        String message = SeaResUtil.getString("lt_android_order_fail_msg") + "[-206]" + baseBean.getStatus() + ":" + baseBean.getData();
                        orderFailNotify("-3", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        break;
                    }
                    PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
                        @Override
                        public void onComplete(Object result, Object... objects) {
                            String message = String.format("%s[-209](%s)(%s)", SeaResUtil.getString("lt_android_order_fail_msg"), status, result);
                            orderFailNotify("-4", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        }

                        @Override
                        public void onError(Throwable ex) {
                            String message = String.format("%s[-210](%s)", SeaResUtil.getString("lt_android_order_fail_msg"), status);
                            orderFailNotify("-4", message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                        }
                    }, "JapanCompliancePolicyPlugin", "showRechargeLimitDialog", mActivity, dataStr);
                    break;

                // Any other status is passed through as the event status. Its message comes from
                // the error-code table, or the generic order text when none exists. For example,
                // status "500" with no table entry gives that generic text followed by
                // "(500)[-213]".
                default:
                    //Failed to initiate payment request
                    String message = SeaResUtil.getErrorCodeString(status);
                    message = (PreCheck.isAnyBlankOrNull(message) ? SeaResUtil.getString("lt_android_pay_order_text") : message) + "(" + baseBean.getStatus() + ")[-213]";
                    orderFailNotify(status, message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
                    break;
            }

        } catch (Exception e) {
            // An exception anywhere in parsing or branching ends as a -4 failure marked -214,
            // again with the caller's Bundle.
            MLog.e("SeaOrderManager_dealOrderResponseData_error", e);
            String status = "-4";
            String message = SeaResUtil.getString("lt_android_order_fail_msg") + "(order deal exception)[-214]";
            orderFailNotify(status, message, GsonUtil.gson().toJson(gameOrderParams), channelPayData);
        }
    }


    /**
     * Returns "" for null params or a missing key. Otherwise it returns the value in string form,
     * so {"productId":"gem_1"} gives "gem_1" and a key mapped to null gives "null".
     */
    private static String getProductId(Map<String, Object> params) {
        String productId = "";
        if (params != null && params.containsKey("productId")) {
            productId = productId + params.get("productId");
        }
        return productId;
    }

    /**
     * Starts the notify call on a new thread. times counts the extra attempts after the first one,
     * so times = 2 allows up to three requests.
     */
    public void seaGooglePayNotifyToServer(boolean isExtraOrder, String leitingNo, String productId, Map<String, String> params, String reportData, int times, SingleCall payActionCallBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Notify endpoint under the same base URL used for create_order.
                String url = mPayOrderUrl + "/pay/googleplayNotifyBack.do";
                doSeaGooglePayNotify(leitingNo, productId, params, url, reportData, times, payActionCallBack);
            }
        }).start();
    }

    /**
     * Sends one notify request and reports it. Each retry is issued from inside the previous
     * request's callback, immediately and with one less in times. Every exit, when retries run out
     * or an exception occurs, calls payActionCallBack with "not_done" and posts a failure event
     * with status "2".
     */
    private void doSeaGooglePayNotify(final String leitingNo, final String productId, final Map<String, String> params, final String url, final String reportData, final int times, final SingleCall payActionCallBack) {
        HashMap<String, Object> reportVo = new HashMap<>();
        reportVo.put("notifyParams", params);
        reportVo.put("reportData", reportData);
        reportVo.put("url", url);
        try {
            PayReportHelper.getInstance().chargeReport("PayNotifyServer", leitingNo, productId, null, reportVo, "调用服务端校验充值接口");
            // Form POST with a timeout value of 5. Only the data, sign, developerPayload and token
            // entries of params are sent.
            HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().post().url(url).setTimeout(5)
                    .addParam("data", params.get("data"))
                    .addParam("sign", params.get("sign"))
                    .addParam("developerPayload", params.get("developerPayload"))
                    .addParam("token", params.get("token")), new StringCallback() {

                @Override
                public void onError(Throwable ex, long status) {

                    // A separate report map for the failure, built apart from the request-level
                    // reportVo above.
                    HashMap<String, Object> reportVo = new HashMap<>();
                    reportVo.put("notifyParams", params);
                    reportVo.put("url", url);
                    reportVo.put("failMsg", ex.getMessage());
                    reportVo.put("isLostOrder", "0");
                    PayReportHelper.getInstance().chargeReport("PayNotifyServerResult", leitingNo, productId, null, reportVo, "onError, " + status, "onError:" + ex.getMessage());

                    // Transport errors retry while times > 0. At 0 the callback hears "not_done"
                    // and the channel gets status "2" with marker -201.
                    if (times > 0) {
                        doSeaGooglePayNotify(leitingNo, productId, params, url, reportData, times - 1, payActionCallBack);
                    } else {
                        if (payActionCallBack != null) {
                            payActionCallBack.call("not_done");
                        }
                        PayCommunicateDataBean dataBean = new PayCommunicateDataBean();
                        dataBean.setStatus("2");
                        String message = SeaResUtil.getString("lt_android_pay_fail_msg") + "(-201)";
                        dataBean.setMessage(message);
                        payNotifyChannel(dataBean);
                    }
                }

                @Override
                public void onResponse(String response, long status, double progress, double speed) {

                    // Adds the response and code to this attempt's own reportVo; each recursive
                    // call builds a fresh one.
                    reportVo.put("response", response);
                    reportVo.put("code", status);
                    PayReportHelper.getInstance().chargeReport("PayNotifyServerResult", leitingNo, productId, null, reportVo, "onResponse");

                    // false means the response gave no usable answer, such as unparseable text, a
                    // blank status or "error". Only then is another attempt made. Once retries are
                    // spent, the failure is marked -202.
                    boolean dealResult = dealNotifyResponseData(leitingNo, productId, response, reportData, payActionCallBack);
                    if (!dealResult) {
                        //Retry until the remaining times run out
                        if (times > 0) {
                            doSeaGooglePayNotify(leitingNo, productId, params, url, reportData, times - 1, payActionCallBack);
                        } else {
                            if (payActionCallBack != null) {
                                payActionCallBack.call("not_done");
                            }
                            PayCommunicateDataBean dataBean = new PayCommunicateDataBean();
                            dataBean.setStatus("2");
                            String message = SeaResUtil.getString("lt_android_pay_fail_msg") + "(-202)";
                            dataBean.setMessage(message);
                            payNotifyChannel(dataBean);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions while building or sending the request do not retry. They end at once with
            // "not_done" and a status "2" failure marked -203.
            MLog.e("SeaOrderManager_doSeaGooglePayNotify_error:", e);

            PayReportHelper.getInstance().chargeReport("PayNotifyServerResult", leitingNo, productId, null, reportVo, "catch Exception", "Exception:" + e.getMessage());

            if (payActionCallBack != null) {
                payActionCallBack.call("not_done");
            }
            PayCommunicateDataBean dataBean = new PayCommunicateDataBean();
            dataBean.setStatus("2");
            String message = SeaResUtil.getString("lt_android_pay_fail_msg") + "(-203)";
            dataBean.setMessage(message);
            payNotifyChannel(dataBean);
        }
    }


    /**
     * Interprets the notify response. It returns true once it has called the callback and posted a
     * final event, and false to make doSeaGooglePayNotify try again. Retryable cases are a null
     * map, a blank or "error" status, and any exception while parsing.
     */
    private boolean dealNotifyResponseData(final String leitingNo, final String productId, final String response, final String reportData, SingleCall callBack) {
        try {
            // Gson yields null for empty text; text that is not a JSON object throws and is caught
            // below, which also leads to a retry.
            Map<String, String> map = GsonUtil.gson().fromJson(response, Map.class);
            if (map == null) {
                return false;
            }
            String status = map.get(BaseConstant.HTTP_RESULT_KEY_STATUS);
            if (PreCheck.isAnyBlank(status) || "error".equals(status)) {
                return false;
            }
            Bundle returnData;
            switch (status) {
                // These three statuses count as paid. The bundle describes the order behind
                // leitingNo; one that this instance did not create has no currency, order number
                // or money.
                case "success":
                case "1":
                case "70018":

                    returnData = new Bundle();
                    // reportData is included only when it is not blank.
                    if (!PreCheck.isAnyBlankOrNull(reportData)) {
                        returnData.putString("reportData", reportData);
                    }
                    // Looks up the params stored at order creation under this leitingNo, falling
                    // back to an empty map. The amount was stored as an int, so an order of 30
                    // gives money "30". With no stored order, currency, gameOrderNo and money are
                    // all null.
                    Map<String, Object> order = mOrderParams.getOrDefault(leitingNo, new HashMap<>());
                    returnData.putString("currency", (String) order.get("currency"));
                    returnData.putString("gameOrderNo", (String) order.get("gameOrderNo"));
                    returnData.putString("money", order.containsKey("amount") ? String.valueOf(order.get("amount")) : null);
                    returnData.putString("leitingNo", leitingNo);
                    returnData.putString("productId", productId);
                    // The callback is told "done" before the success event is posted.
                    if (callBack != null) {
                        callBack.call("done");
                    }
                    PayCommunicateDataBean dataBean = new PayCommunicateDataBean();
                    dataBean.setStatus("1");
                    dataBean.setMessage(SeaResUtil.getString("lt_android_pay_success_msg"));
                    dataBean.setDataBundle(returnData);
                    payNotifyChannel(dataBean);
                    return true;
                // 20015 is final: the callback hears "done", a failure event carries the status,
                // and no retry follows.
                case "20015":

                    if (callBack != null) {
                        callBack.call("done");
                    }
                    HashMap<String, Object> reportVo = new HashMap<>();
                    reportVo.put("response", response);
                    reportVo.put("reportData", reportData);
                    reportVo.put("isLostOrder", "0");

                    PayCommunicateDataBean dataBean2 = new PayCommunicateDataBean();
                    dataBean2.setStatus(status);
                    dataBean2.setMessage(SeaResUtil.getString("lt_android_pay_fail_msg") + "(" + status + ")");
                    payNotifyChannel(dataBean2);

                    return true;

                // 30001 and 70007 are also final with no retry, but the callback hears "not_done"
                // instead of "done".
                case "30001":
                case "70007":
                    if (callBack != null) {
                        callBack.call("not_done");
                    }
                    HashMap<String, Object> errorVo = new HashMap<>();
                    errorVo.put("response", response);
                    errorVo.put("reportData", reportData);
                    errorVo.put("isLostOrder", "0");

                    PayCommunicateDataBean failDataBean = new PayCommunicateDataBean();
                    failDataBean.setStatus(status);
                    failDataBean.setMessage(SeaResUtil.getString("lt_android_pay_fail_msg") + "(" + status + ")");
                    payNotifyChannel(failDataBean);

                    return true;

                // Any other non-blank status is final: "done" goes to the callback and the status
                // is posted as a failure.
                default:
                    if (callBack != null) {
                        callBack.call("done");
                    }
                    HashMap<String, Object> errorVo2 = new HashMap<>();
                    errorVo2.put("response", response);
                    errorVo2.put("reportData", reportData);
                    errorVo2.put("isLostOrder", "0");

                    PayCommunicateDataBean dataBean3 = new PayCommunicateDataBean();
                    dataBean3.setStatus(status);
                    dataBean3.setMessage(SeaResUtil.getString("lt_android_pay_fail_msg") + "(" + status + ")");
                    payNotifyChannel(dataBean3);

                    return true;
            }
        } catch (Exception e) {
            // Logged only; execution falls through to return false, so the caller retries while
            // attempts remain.
            MLog.e("SeaOrderManager_dealNotifyResponseData_error:", e);
            HashMap<String, Object> reportVo = new HashMap<>();
            reportVo.put("response", response);
            reportVo.put("reportData", reportData);
            reportVo.put("isLostOrder", "0");
            String exceptionMsg = String.format("处理服务端返回数据异常[%s]", e.getMessage());
        }
        return false;
    }


    /**
     * Packs status, message, params JSON and the caller's Bundle into one event. The action type
     * is set to "4" in payNotifyChannel.
     */
    private void orderFailNotify(String status, String message, String params, Bundle channelPayData) {
        PayCommunicateDataBean dataBean = new PayCommunicateDataBean();
        dataBean.setStatus(status);
        dataBean.setMessage(message);
        dataBean.setParams(params);
        dataBean.setDataBundle(channelPayData);
        payNotifyChannel(dataBean);
    }


    /**
     * Every event sent through here is forced to action type "4", replacing any action type set
     * earlier.
     */
    private void payNotifyChannel(PayCommunicateDataBean dataBean) {
        dataBean.setActionType("4");
        MBus.getDefault().post(dataBean);
    }


    /**
     * Posts the event unchanged, so a caller-set action type such as "1" or "2" reaches the
     * listener.
     */
    private void payNotifyChannelPay(PayCommunicateDataBean dataBean) {
        MBus.getDefault().post(dataBean);
    }

}
