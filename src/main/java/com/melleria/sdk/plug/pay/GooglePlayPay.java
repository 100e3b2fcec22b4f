/*
 * Runs in-app purchases through the Google Play Billing library and reports every outcome to the
 * game as a JSON string with status, message and data. pay() rejects rapid repeat calls, and
 * doSdkPay() picks the player's order directory. It then either queues a locked recovery task for
 * an unfinished order of the same product or queries the product so OrderManager can place the
 * order. An MBus PayCommunicateDataBean event with action "1" starts the billing flow, and the
 * BillingManager listener persists each purchase as a JSON order file, consumes it and reports it
 * to the server, handing failed reports to LostOrderManager. Two CountDownTimers and a no-response
 * dialog cover the case where Play gives no answer in time. The fields isPaying, mLastPayTime,
 * mIsShowedLoading, mProductId and mLeitingNo are state shared by all these paths.
 */
package com.melleria.sdk.plug.pay;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melleria.base.constant.ResId;
import com.melleria.base.utils.FileUtil;
import com.melleria.base.utils.MD5Util;
import com.melleria.base.utils.MapUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.ResUtil;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.GooglePlayPayConfig;
import com.melleria.sdk.bean.GlobalNotifyBean;
import com.melleria.sdk.bean.PayBackBean;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.dialog.OverseaTipsDialog;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.plug.pay.data.OrderBean;
import com.melleria.sdk.plug.pay.data.OrderTask;
import com.melleria.sdk.plug.pay.data.PayCommunicateDataBean;
import com.melleria.sdk.plug.pay.manager.BillingManager;
import com.melleria.sdk.plug.pay.manager.LostOrderManager;
import com.melleria.sdk.plug.pay.manager.OrderManager;
import com.melleria.sdk.plug.pay.manager.PayConstant;
import com.melleria.sdk.utils.ProgressUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.eventbus.MBus;
import com.mtl.framework.eventbus.Subscribe;
import com.mtl.framework.eventbus.ThreadMode;
import com.mtl.framework.kv.MKV;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.PlugRouter;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Each instance is tied to one Activity: the constructor subscribes to MBus, reads config and
 * creates the BillingManager. The host Activity forwards onConfigurationChanged and onDestroy so
 * the billing client, lost-order switch and timers follow its lifecycle.
 */
public class GooglePlayPay {

    private Activity mActivity;
    /**
     * Receives every result string from payFailNotify() and payNotifyGame(). pay() replaces it
     * only with a non-null argument, so a call with null keeps the previous callback.
     */
    private OptCallBack mPayCallBack;
    /**
     * Time in ms of the last accepted pay() call. With isPaying and mOrderTimeout it rejects a
     * second call while a payment is still in progress.
     */
    private long mLastPayTime = 0;
    /**
     * Set by pay() and cleared by payFailNotify() and payNotifyGame(), so a flow that reaches
     * neither leaves it true. Repeat calls are still accepted once mOrderTimeout has passed.
     */
    private boolean isPaying ;
    /**
     * Window in ms for the repeat-call guard in pay(); init() resets it to 2000.
     */
    protected int mOrderTimeout = 2000;
    private CountDownTimer mWaitCountDownTimer;
    private CountDownTimer mRetryCountDownTimer;
    /**
     * These two tags tell startWaitingTimer which timer to start. onPurchasesUpdated also compares
     * eMsg with TAG_WAIT to mark a launch failure.
     */
    private final String TAG_WAIT = "1";
    private final String TAG_RETRY = "2";
    /**
     * True from startWaitingTimer until closeWaitingTimer. Only while it is true does
     * closeWaitingTimer cancel the two timers.
     */
    private volatile boolean mIsShowedLoading = false;
    /**
     * Length in ms of the wait timer. It defaults to 90000 and is replaced in init() by
     * getGooglePayWaitTime().
     */
    private int mWaitTime = 90000;
    private String mGame;
    private String mChannelNo;
    /**
     * Empty until doSdkPay() sets it. doChannelPay() and the purchase and consume callbacks save
     * and load order files under whatever value it holds at that moment.
     */
    private String mOrderDirPath = "";
    /**
     * Last product handled; payFailNotify, payNotifyGame and the no-response dialog use it for
     * reports, not the product in their bundles.
     */
    private String mProductId = "";
    /**
     * Set by the action "1" and "2" events; the no-response dialog and doChannelPay's error path
     * read it.
     */
    private String mLeitingNo;
    protected String mOutOrderSaveFileName;
    private BillingManager mBillingManager;
    private GooglePlayPayConfig mGooglePlayPayConfig;
    /**
     * Kept so closeTipsDialog() can dismiss the no-response dialog when a billing callback arrives
     * after it was shown.
     */
    private OverseaTipsDialog mPayNoResponseTipDialog;

    /**
     * Order matters: the instance subscribes first, so events can reach it at once. init() then
     * reads config and builds the timers, and initBillingService() creates the billing client from
     * mActivity.
     */
    public GooglePlayPay(Activity activity) {
        mActivity = activity;
        MBus.getDefault().register(this);
        init();
        initBillingService();
    }

    /**
     * 主Activity的 onConfigurationChanged触发后的回调
     * @param newConfig 配置
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // initBillingService() returns early when a manager exists, so this only creates one if
        // none was made before.
        initBillingService();
    }

    /**
     * 主Activity的 onDestroy触发后的回调
     */
    public void onDestroy() {
        // Turns off the LostOrderManager switch that startDealLostOrders() turned on, before the
        // billing manager it was given is torn down.
        LostOrderManager.getInstance().setSwitch(false);
        if (mBillingManager != null) {
            mBillingManager.onDestroy();
        }
        // Both timers are cancelled and nulled, so pending ticks stop and
        // startWaitingTimer/closeWaitingTimer skip them. A later init() would build new ones
        // because it checks for null.
        if (mWaitCountDownTimer != null) {
            mWaitCountDownTimer.cancel();
            mWaitCountDownTimer = null;
        }
        if (mRetryCountDownTimer != null) {
            mRetryCountDownTimer.cancel();
            mRetryCountDownTimer = null;
        }
    }

    /**
     * Delivered on the main thread. Action "1" launches the purchase, "2" reports a stored
     * out-of-app purchase, and "4" passes a final result to the game; other action types are
     * ignored. A null action type makes the switch throw, which the outer catch logs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayCommunicateDataBean payCommunicateDataBean) {
        try {
            String actionType = payCommunicateDataBean.getActionType();
            switch (actionType) {
                case "1":
                    doChannelPay(payCommunicateDataBean.getDataBundle());
                    break;
                case "2":
                    try {
                        Bundle bundle = payCommunicateDataBean.getDataBundle();
                        // A missing bundle makes this throw; the inner catch only logs, so the
                        // game gets no callback on that path.
                        String leitingNo = bundle.getString("leitingNo");
                        String productId = bundle.getString("productId");
                        mLeitingNo = leitingNo;
                        outAppPayNotify2Server(productId, leitingNo);
                    } catch (Exception e) {
                        MLog.e("GooglePlayPay_ACTION_DO_OUT_APP_PAY_error:", e);
                    }
                    break;
                case "4":
                    // For status "10003" the ban dialog is shown first. The game is still
                    // notified, and payNotifyGame passes this status through unchanged.
                    if("10003".equals(payCommunicateDataBean.getStatus())) {
                        showBanTipsDialog();
                    }
                    payNotifyGame(payCommunicateDataBean, null);
                    break;
            }

        } catch (Exception e) {
            MLog.e("GooglePlayPay_onEvent_error:", e);
        }
    }

    /**
     * Entry point for the game. It reports the call, applies the repeat guard, stores the callback
     * and starts ordering through doSdkPay().
     */
    public void pay(OptCallBack payCallBack, String params) {
        MLog.d("游戏调用sdk的google pay接口");

        Map<String, Object> map = new HashMap<>();
        map.put("gameParams", params);
        PayReportHelper.getInstance().chargeReport("GameLaunchSdkPay", "", "", null, map, "游戏调用sdk的google pay接口");

        //判断短时间内重复调起过支付
        long timeMillis = new Date().getTime();
        // Example: an accepted call at t=10000 sets mLastPayTime. A second call at t=11500 while
        // isPaying is true gives 1500 < 2000 and returns with no callback at all; a call at
        // t=12500 is accepted. A rejected call leaves mLastPayTime and the callback unchanged.
        long payTimeCost = timeMillis - mLastPayTime;
        if (isPaying && payTimeCost < mOrderTimeout) {
            MLog.e("短时间重复拉起支付");
            return;
        } else {
            mLastPayTime = timeMillis;
        }
        //判断结束

        isPaying = true;
        if (payCallBack != null) {
            mPayCallBack = payCallBack;
        }
        doSdkPay(params);
    }

    /**
     * Looks up prices for the game. params must be a JSON array of product IDs such as ["a","b"],
     * each queried as an INAPP product. The callback gets onComplete with status "1" or "2" and
     * codes -101 to -104, or onError for the synchronous failure -105. The raw params and the
     * result string are reported in every case.
     */
    public void getProductDetails(OptCallBack callBack, String params) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("gameParams", params);
            PayReportHelper.getInstance().chargeReport("GetProductDetails", "", "", null, map, "游戏调用获取商品详情接口");
            // A params string that is not a JSON array throws JSONException here, which skips the
            // query and ends in the outer catch with onError.
            JSONArray productIdArr = new JSONArray(params);
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (int i = 0; i < productIdArr.length(); i++) {
                String productId = productIdArr.optString(i);
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP).build();
                productList.add(product);
            }
            mBillingManager.queryProductDetailsAsync(productList, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                    try {
                        // Null result from the billing layer maps to -101 with an empty data list.
                        if (billingResult == null) {
                            Map<String, Object> resultMap = new HashMap<>();
                            resultMap.put("status", "2");
                            resultMap.put("message", "BillingResult is null[-101]");
                            resultMap.put("data", new ArrayList<>());
                            String result = GsonUtil.gson().toJson(resultMap);

                            Map<String, Object> map = new HashMap<>();
                            map.put("gameParams", params);
                            map.put("result", result);
                            PayReportHelper.getInstance().chargeReport("GetProductDetailsResult", "", "", billingResult, map, "获取商品信息失败[-101]");

                            if (callBack != null) {
                                callBack.onComplete(result);
                            }

                        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // Any response code other than OK maps to -102. The code and debug
                            // message are embedded in the message, for example " [-102]code:[3];
                            // debugMessage[...] ".
                            Map<String, Object> resultMap = new HashMap<>();
                            resultMap.put("status", "2");
                            resultMap.put("message", String.format(" [-102]code:[%s]; debugMessage[%s] ", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                            resultMap.put("data", new ArrayList<>());
                            String result = GsonUtil.gson().toJson(resultMap);

                            Map<String, Object> map = new HashMap<>();
                            map.put("gameParams", params);
                            map.put("result", result);
                            PayReportHelper.getInstance().chargeReport("GetProductDetailsResult", "", "", billingResult, map, "获取商品信息失败[-102]");

                            if (callBack != null) {
                                callBack.onComplete(result);
                            }

                        } else if (list != null && !list.isEmpty()) {

                            // Products that productDetailsFormat cannot read come back as an empty
                            // map and are left out. A status "1" result can therefore hold fewer
                            // items than were requested.
                            List<Map> resList = new ArrayList<>();
                            for (ProductDetails productDetails : list) {
                                Map<String, Object> productMap = productDetailsFormat(productDetails);
                                if (productMap != null && productMap.size() > 0) {
                                    resList.add(productMap);
                                }
                            }

                            Map<String, Object> resultMap = new HashMap<>();
                            resultMap.put("status", "1");
                            resultMap.put("message", "success");
                            resultMap.put("data", resList);
                            String result = GsonUtil.toJson(resultMap);

                            Map<String, Object> map = new HashMap<>();
                            map.put("gameParams", params);
                            map.put("result", result);
                            PayReportHelper.getInstance().chargeReport("GetProductDetailsResult", "", "", billingResult, map, "获取商品信息成功");

                            if (callBack != null) {
                                callBack.onComplete(result);
                            }

                        } else {
                            // OK with a null or empty list maps to -103, and the list is appended
                            // to the message as "null" or "[]".
                            Map<String, Object> resultMap = new HashMap<>();
                            resultMap.put("status", "2");
                            resultMap.put("message", "[-103]ProductDetails list is null or empty:" + list);
                            resultMap.put("data", new ArrayList<>());
                            String result = GsonUtil.gson().toJson(resultMap);

                            Map<String, Object> map = new HashMap<>();
                            map.put("gameParams", params);
                            map.put("result", result);
                            PayReportHelper.getInstance().chargeReport("GetProductDetailsResult", "", "", billingResult, map, "获取商品信息失败[-103]");

                            if (callBack != null) {
                                callBack.onComplete(result);
                            }
                        }
                    } catch (Exception e) {
                        MLog.e("GooglePlayPay_getProductDetails_onProductDetailsResponse:", e);
                        // Built as a literal rather than through Gson and yields
                        // {"status":2,"message":"[-104]exception happened","data":[]}. Here the
                        // status is a JSON number, while the other branches give the string "2".
                        String result = String.format("{\"%s\":%s,\"%s\":%s,\"%s\":%s}", "status", "2", "message", "\"[-104]exception happened\"", "data", "[]");

                        Map<String, Object> map = new HashMap<>();
                        map.put("gameParams", params);
                        map.put("result", result);
                        PayReportHelper.getInstance().chargeReport("GetProductDetailsResult", "", "", billingResult, map, "获取商品信息失败[-104]");

                        if (callBack != null) {
                            callBack.onComplete(result);
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Only this path uses onError; its report stores the fixed string "onError" as the
            // result.
            MLog.e("GooglePlay_getProductDetails_error:", e);

            Map<String, Object> map = new HashMap<>();
            map.put("gameParams", params);
            map.put("result", "onError");
            PayReportHelper.getInstance().chargeReport("GetProductDetailsResult", "", "", null, map, "获取商品信息失败[-105]");

            if (callBack != null) {
                callBack.onError(e);
            }
        }
    }

    /**
     * 变量初始化
     */
    public void init() {
        // Resets the pay guard and reads game, channel and pay config. If ConfigService throws,
        // the catch leaves the later fields and both timers unset, and the timer helpers then skip
        // the null timers.
        try {
            mLastPayTime = 0;
            isPaying = false;
            mOrderTimeout = 2000;
            mGame = ConfigService.getService().getGameInfo().getGame();
            mChannelNo = ConfigService.getService().getGameInfo().getChannel();
            mGooglePlayPayConfig = ConfigService.getService().getConfigInfo().getGooglePlayPayConfig();
            // Must follow the assignment of mGooglePlayPayConfig, which getGooglePayWaitTime
            // reads.
            mWaitTime = getGooglePayWaitTime();

            // Timers are built only when null, so a repeat init() keeps the existing wait timer
            // with its old duration even if the config changed. The wait timer fires onFinish
            // after mWaitTime ms; with 90000 that is about 90 one-second ticks.
            if (null == mWaitCountDownTimer) {
                // 等待倒计时
                mWaitCountDownTimer = new CountDownTimer(mWaitTime, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // mActivity is set only in the constructor, so this self-cancel applies
                        // only when the instance was built with a null Activity.
                        if (mActivity == null && mWaitCountDownTimer != null) {
                            mWaitCountDownTimer.cancel();
                            mWaitCountDownTimer = null;
                        }
                    }

                    @Override
                    public void onFinish() {
                        MLog.d("WaitCountDownTimer onFinish ");
                        // On expiry the wait timer opens the no-response dialog through
                        // closeWaitingTimer(true).
                        closeWaitingTimer(true);
                    }
                };
            }

            // The retry timer lasts a fixed 15000 ms and is started by the dialog's retry button.
            // When it finishes it opens the same dialog again, so each retry gives Play another 15
            // s.
            if (null == mRetryCountDownTimer) {
                //重试查询倒计时
                mRetryCountDownTimer = new CountDownTimer(15000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (mActivity == null && mRetryCountDownTimer != null) {
                            mRetryCountDownTimer.cancel();
                            mRetryCountDownTimer = null;
                        }
                    }

                    @Override
                    public void onFinish() {
                        MLog.d("RetryCountDownTimer onFinish");
                        closeWaitingTimer(true);
                    }
                };
            }
        } catch (Exception e) {
            MLog.e("GooglePlayPay_init_error:", e);
        }
    }

    /**
     * Tells the game about an out-of-app purchase through an MBus GlobalNotifyBean, not through
     * mPayCallBack. The data is JSON such as
     * {"cType":"outAppPayNotify","productId":"x.rew","gpOrderId":"..."}, and gpOrderId is left out
     * when blank.
     */
    public void outAppPayNotifyGame(String productId, String orderId) {
        Map<String, String> map = new HashMap<>();
        map.put("cType", "outAppPayNotify");
        map.put("productId", productId);
        if (PreCheck.isNoneBlank(orderId)) {
            map.put("gpOrderId", orderId);
        }
        GlobalNotifyBean notifyBean = new GlobalNotifyBean();
        notifyBean.setcType("outAppPayNotify");
        notifyBean.setData(GsonUtil.gson().toJson(map));
        MBus.getDefault().post(notifyBean);
    }

    /**
     * sdk 支付入口（下单）
     * @param params 游戏传入的支付参数
     */
    private void doSdkPay(String params) {
        // Builds the order directory, starts lost-order processing, then either waits for a locked
        // recovery task or goes straight to queryProductAndOrder. Codes -101 to -103 mark its
        // failures.
        MLog.d("GooglePlayPay | doSdkPay 进行SDK支付操作(下单)");
        try {
            Map<String, Object> paramsMap = OrderManager.getInstance().getPayForeignParams(params);
            // A null map fails with -101; size() is never negative, so an empty map continues.
            if (paramsMap == null || paramsMap.size() < 0) {
                MLog.e("充值失败：解析充值参数失败");

                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("logMsg", "充值失败：解析充值参数失败");
                errorMap.put("gameParams", params);

                payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-101)", null, errorMap);
                return;
            }

            // String.valueOf turns a missing entry into the text "null", so an absent productId or
            // sid becomes "null" in later paths and reports.
            String productId = String.valueOf(paramsMap.get("productId"));
            String sid = String.valueOf(paramsMap.get("sid"));
            mProductId = productId;
            // The directory sits under app-private storage and is stored in mOrderDirPath for the
            // billing callbacks. The file list is read before lost-order processing starts, so the
            // lock check uses that earlier snapshot.
            String basePath = mActivity.getFilesDir().getAbsolutePath();
            //订单按 userId/productId.json保存
            mOrderDirPath = getOrderDirPath(basePath, sid);
            //加载当前存在的订单
            List<File> fileList = LostOrderManager.getInstance().getUntreatedOrderFiles(mOrderDirPath);
            //然后执行订单补单逻辑
            startDealLostOrders(mOrderDirPath);

            //队列重操作
            OrderTask toLockOrder = getNeedLockOrder(productId, mOrderDirPath, fileList);
            // An unfinished order for the same product is locked and handled first. Its callback
            // continues with the query on true and fails with -102 on false; either way it first
            // removes the waiting tip that getNeedLockOrder showed.
            if (toLockOrder != null) {
                toLockOrder.setCallBack(new SingleCall<Boolean>() {
                    @Override
                    public void call(Boolean result) {
                        MLog.d("GooglePlayPay | 处理锁单商品完成:" + result);
                        ProgressUtil.dismissPayTip();
                        if (result) {
                            queryProductAndOrder(productId, sid, paramsMap);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("productId", productId);
                            bundle.putString("gameOrderNo", String.valueOf(paramsMap.get("gameOrderNo")));
                            bundle.putString("currency", String.valueOf(paramsMap.get("currency")));
                            bundle.putString("money", String.valueOf(paramsMap.get("money")));

                            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-102)", bundle, null);
                        }
                    }
                });
                // The locked task is queued in LostOrderManager, and this purchase continues only
                // from that task's callback.
                LostOrderManager.getInstance().addTask(toLockOrder);
            } else {
                queryProductAndOrder(productId, sid, paramsMap);
            }
        } catch (Exception e) {
            MLog.e("GooglePlayPay_doSdkPay_error: ", e);

            // With a null bundle the game receives empty currency, money, order number and
            // leitingNo.
            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-103)", null, null);
        }
    }

    /**
     * 渠道支付入口
     * @param bundle 数据
     */
    private void doChannelPay(Bundle bundle) {
        // Launches the Play purchase sheet for an order the server has already created. The
        // OrderBean is written to disk before the flow starts, so a purchase that completes after
        // a crash still has a file that lost-order processing and the callbacks can find. Any
        // failure ends in -104.
        MLog.d("GooglePlayPay_doChannelPay");

        // Initialised outside the try so the catch can still report the product when the bundle
        // lookup fails.
        String productId = "";
        try {
            String leitingNo = bundle.getString("leitingNo");
            mLeitingNo = leitingNo;
            productId = bundle.getString("productId");
            String userId = bundle.getString("userId");
            //慢充日志开始点
            mProductId = productId;
            PayReportHelper.getInstance().chargeReport("LaunchGooglePay", leitingNo, productId, null, null, "拉起谷歌充值 userId=" + userId);
            OrderBean orderBean = new OrderBean();
            orderBean.setProductId(productId);
            orderBean.setProductType(BillingClient.ProductType.INAPP);
            orderBean.setLeitingNo(leitingNo);
            orderBean.setUserId(userId);
            LostOrderManager.getInstance().saveOrder(mOrderDirPath, orderBean);
            // userId and leitingNo travel with the purchase. The result comes back through
            // onPurchasesUpdated, which stops the wait timer started next.
            mBillingManager.initiatePurchaseFlow(productId, BillingClient.ProductType.INAPP, userId, leitingNo, orderBean);
            /**
             * 调起google pay后重启一下loading计时器，以便在配置时间内，收不到google pay的结果时，隐藏并提示
             */
            startWaitingTimer(TAG_WAIT);
        } catch (Exception e) {
            MLog.e("GooglePlayPay_doChannelPay_error: ", e);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("productId", productId);
            errorBundle.putString("leitingNo", mLeitingNo);

            PayReportHelper.getInstance().chargeReport("LaunchGooglePayException", mLeitingNo, productId, null, null, "拉起谷歌充值 异常信息:" + e.getMessage());

            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-104)", errorBundle, null);
        }
    }

    /**
     * 积分商品充值通知
     * @param productId 商品ID
     * @param leitingNo leitingNo
     */
    public void outAppPayNotify2Server(String productId, String leitingNo) {
        // The name joins channel and game, for example channel "c1" and game "g1" give
        // "c1_g1_order.txt".
        mOutOrderSaveFileName = mChannelNo + "_" + mGame + "_order.txt";
        Bundle bundle = new Bundle();
        bundle.putString("productId", productId);
        bundle.putString("leitingNo", leitingNo);
        try {
            // Reads the Purchase JSON that onPurchasesOutApp stored under the same key. An empty
            // value makes Gson return null, which ends in the "out purchase data null" failure.
            String orderStr = MKV.defaultMKV().getString("google_outapp_order_" + productId, "");
            Purchase purchase = GsonUtil.gson().fromJson(orderStr, Purchase.class);
            if (purchase == null) {
                MLog.e("GooglePlayPay | purchase == null-0330");
                payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(out purchase data null)", bundle, null);
                return;
            }
            String signature = purchase.getSignature();
            String originalPurchaseData = purchase.getOriginalJson();
            // The token is the lowercase MD5 hex of leitingNo, signature and PayConstant.G_1
            // joined together, the same formula as in onConsumeFinished. Whichever branch runs,
            // the purchase is then consumed by its token and the stored record is blanked.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                String token = MD5Util.getMd5(leitingNo + signature + PayConstant.G_1).toLowerCase();
                // URL-encoding the Base64 signature turns '+', '/' and '=' into %2B, %2F and %3D,
                // so "ab+c/=" becomes "ab%2Bc%2F%3D".
                String encode = URLEncoder.encode(signature, "UTF-8");
                //经过谷歌支付生成的订单
                String purchaseData = String.format("{\"purchaseData\":%s,\"dataSignature\":\"%s\"}", originalPurchaseData, encode);

                Map<String, String> resultMap = new HashMap<>();
                resultMap.put("data", originalPurchaseData);
                resultMap.put("sign", encode);
                resultMap.put("developerPayload", leitingNo);
                resultMap.put("token", token);

            } else {
                // For any state other than PURCHASED the game is told it failed, with the state
                // number in the message, and execution continues to the consume and clearing
                // steps.
                payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(out purchase state " + purchase.getPurchaseState() + ")", bundle, null);
            }

            //拉起消耗操作
            mBillingManager.consumeAsync(purchase.getPurchaseToken());
            //清除积分商品购买记录
            MKV.defaultMKV().putString("google_outapp_order_" + productId, "");


        } catch (Exception e) {
            // Exceptions from parsing, hashing or encoding end in the "exception happened : out"
            // failure.
            MLog.e(e);
            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(exception happened : out)", bundle, null);

        }
    }

    /**
     * 查询商品信息，并通知下单
     * @param productId
     * @param sid
     * @param paramsMap
     */
    private void queryProductAndOrder(final String productId, final String sid, Map<String, Object> paramsMap) {
        // Shows the order-waiting tip, confirms the product exists in Play, and only then asks
        // OrderManager to create the order. Codes -105 to -107 mark the failures.
        MLog.d("GooglePlayPay | 查询商品信息并下单");
        try {
            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // otherwise. A failure to show the tip is only logged, and the query still proceeds.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //需要在主线程中显示loading
                    MLog.d("谷歌充值启动 显示loading");
                    String waitOrderMsg = SeaResUtil.getString("lt_android_wait_order_msg");
                    String tip;
                    // The remote string is preferred, and the bundled resource is used when it is
                    // blank.
                    if (PreCheck.isAnyBlank(waitOrderMsg)) {
                        tip = ResUtil.getString(mActivity, ResId.string.lt_wait_order_msg);
                    } else {
                        tip = waitOrderMsg;
                    }
                    ProgressUtil.showPayTip(mActivity, tip);
                }
            });
        } catch (Exception e) {
            MLog.e(e);
        }
        try {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP).build();
            productList.add(product);

            mBillingManager.queryProductDetailsAsync(productList, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    // The bundle is filled before the checks so every failure below still reports
                    // the game order number, currency and money.
                    Bundle bundle = new Bundle();
                    bundle.putString("productId", productId);
                    bundle.putString("gameOrderNo", String.valueOf(paramsMap.get("gameOrderNo")));
                    bundle.putString("currency", String.valueOf(paramsMap.get("currency")));
                    bundle.putString("money", String.valueOf(paramsMap.get("money")));
                    // Only an OK result with at least one product leads to ordering. An empty list
                    // gives -106, and a null or non-OK result gives -105.
                    if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (productDetailsList == null || productDetailsList.size() < 1) {
                            MLog.e("查询商品信息失败：谷歌返回列表为空");
                            Map<String, Object> errorMap = new HashMap<>();
                            errorMap.put("logMsg", "查询商品信息失败：谷歌返回列表为空");
                            errorMap.put("gameParams", GsonUtil.toJson(paramsMap));

                            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-106)", bundle, errorMap);
                        } else {
                            // userId carries the sid that doSdkPay used for the order directory.
                            // isOutAppPay becomes the text "null" when the game did not send it.
                            bundle.putString("userId", sid);
                            bundle.putString("isOutAppPay", String.valueOf(paramsMap.get("isOutAppPay")));
                            //通知下单
                            OrderManager.getInstance().generateGoogleOrder(mActivity, paramsMap, bundle);
                        }

                    } else {
                        Map<String, Object> errorMap = new HashMap<>();
                        errorMap.put("logMsg", "查询商品信息失败：billingResult=" + billingResult);
                        errorMap.put("gameParams", GsonUtil.toJson(paramsMap));

                        payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-105)", bundle, errorMap);
                    }
                }
            });
        } catch (Exception e) {
            // Synchronous failures while building or sending the query give -107 with no bundle.
            MLog.e("GooglePlayPay_queryProductAndOrder_error:", e);

            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("logMsg", "查询商品信息失败：异常 " + e.getMessage());
            errorMap.put("gameParams", GsonUtil.toJson(paramsMap));

            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-107)", null, errorMap);
        }
    }

    private void initBillingService() {
        // At most one BillingManager exists per instance; later calls are no-ops.
        if (mBillingManager != null) {
            return;
        }

        // All Play results enter through this listener. Purchases go to onPurchasesUpdated,
        // finished consumption to onConsumeFinished, product IDs ending ".rew" to
        // onPurchasesOutApp, and other errors to onNotify.
        mBillingManager = new BillingManager(mActivity, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                // Connection setup is only logged; nothing waits on it here.
                MLog.d("google service 连接完成");
            }

            @Override
            public void onConsumeFinished(BillingResult billingResult, String orderNo, Purchase purchase, OrderBean orderInfo, String msg) {
                // Passing false cancels the timers and closes any open no-response dialog without
                // opening a new one.
                closeWaitingTimer(false);
                String leitingNo = "";
                String productId = "";
                if (orderInfo != null) {
                    leitingNo = orderInfo.getLeitingNo();
                    productId = orderInfo.getProductId();
                }
                // Each consume result is reported with the order's leitingNo and product when the
                // order is known, and with empty strings otherwise.
                PayReportHelper.getInstance().chargeReport("GoogleConsumeResult", leitingNo, productId, billingResult, null, msg);
                // A null result gives -108. A result other than OK or ITEM_NOT_OWNED gives -110
                // and does not report the purchase to the server.
                if (billingResult == null) {
                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("orderInfo", orderInfo);
                    errorMap.put("billingResult", billingResult);

                    payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-108)", null, errorMap);
                } else {

                    // ITEM_NOT_OWNED is handled like OK, so the purchase is still reported to the
                    // server when Play says it is no longer owned.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        Map<String, Object> errorMap = new HashMap<>();
                        errorMap.put("logMsg", "消耗失败");

                        payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-110)", null, errorMap);
                    } else {
                        //刷新订单状态
                        if(purchase!=null){
                            try {
                                if(orderInfo == null) {
                                    try {
                                        MLog.e("An exception occurs in the orderInfo in memory and is recovered from the accountIdentifiers.getObfuscatedAccountId().");
                                        Map map = MapUtil.getInstance().getMapParams(purchase.getOriginalJson());
                                        productId = String.valueOf(map.get("productId"));
                                        //对订单异常删除情况下，补发订单的补发订单，后续操作使用productId查找对应订单，发起补发订单请求时需要查询，原订单保存至purchase.accountId中
                                        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                                        if (accountIdentifiers != null) {
                                            leitingNo = accountIdentifiers.getObfuscatedAccountId() + accountIdentifiers.getObfuscatedProfileId();
                                        }
                                        PayReportHelper.getInstance().chargeReport("RecoveringOrderInfoFromPurchase", leitingNo, productId, billingResult, null, msg);
                                        String orderStr = FileUtil.loadDataWithPath(String.format("%s/%s.json", mOrderDirPath, productId));
                                        if (!PreCheck.isAnyBlankOrNull(orderStr)) {
                                            TypeToken<OrderBean> tt = new TypeToken<OrderBean>() {};
                                            orderInfo = GsonUtil.fromJson(orderStr, tt.getType());
                                        }
                                    }catch (Exception e){
                                        MLog.e("GooglePlayPay_onConsumeFinished_OKorITEM_NOT_OWNED 刷新订单状态:", e);
                                    }
                                }
                                // The purchase JSON and signature are written into the order file
                                // before the server report, so a later retry has the data it needs
                                // to resend.
                                if(orderInfo != null) {
                                    orderInfo.setGooglePurchaseData(purchase.getOriginalJson());
                                    orderInfo.setGoogleDataSignature(purchase.getSignature());
                                    LostOrderManager.getInstance().saveOrder(mOrderDirPath, orderInfo);
                                }
                            } catch (Exception e) {
                                MLog.e("GooglePlayPay_onConsumeFinished_OKorITEM_NOT_OWNED 刷新订单状态:", e);
                            }
                        }

                        try {
                            String signature = purchase.getSignature();
                            String originalPurchaseData = purchase.getOriginalJson();
                            // Same token formula as in outAppPayNotify2Server: the lowercase MD5
                            // of leitingNo, signature and PayConstant.G_1.
                            String token = MD5Util.getMd5(leitingNo + signature + PayConstant.G_1).toLowerCase();
                            String encode = URLEncoder.encode(signature, "UTF-8");
                            //经过谷歌支付生成的订单
                            String purchaseData = String.format("{\"purchaseData\":%s,\"dataSignature\":\"%s\"}", originalPurchaseData, encode);

                            Map<String, String> resultMap = new HashMap<>();
                            resultMap.put("data", originalPurchaseData);
                            resultMap.put("sign", encode);
                            resultMap.put("developerPayload", leitingNo);
                            resultMap.put("token", token);
                            OrderBean finalOrderInfo = orderInfo;
                            // The server report gets the product, the signed purchase data and the
                            // count 3. The reply "done" deletes the order file, and any other
                            // reply queues a retry task, but only when the order is known. Without
                            // it, neither happens.
                            OrderManager.getInstance().seaGooglePayNotifyToServer(false, leitingNo, productId, resultMap, purchaseData, 3, new SingleCall<String>() {
                                @Override
                                public void call(String data) {
                                    try {
                                        if ("done".equals(data)) {
                                            //删除本地订单
                                            if(finalOrderInfo != null) {
                                                // The directory is rebuilt from the order's own
                                                // userId rather than mOrderDirPath, so it matches
                                                // where doSdkPay saved the file whenever that userId
                                                // equals the sid used then.
                                                String basePath = mActivity.getFilesDir().getAbsolutePath();
                                                //订单按 userId/productId.json保存
                                                String orderDirPath = getOrderDirPath(basePath, finalOrderInfo.getUserId());

                                                LostOrderManager.getInstance().deleteOrder(orderDirPath, finalOrderInfo);
                                            }
                                        } else {
                                            if(finalOrderInfo != null) {
                                                String basePath = mActivity.getFilesDir().getAbsolutePath();
                                                //订单按 userId/productId.json保存
                                                String orderDirPath = getOrderDirPath(basePath, finalOrderInfo.getUserId());

                                                //准备本地全量订单监控 ，发起一次补发单
                                                OrderTask task = new OrderTask();
                                                // The retry task points at <productId>.json with the
                                                // default fail budget and is marked new, so
                                                // LostOrderManager resends this purchase on its own
                                                // schedule.
                                                task.setOrderInfo(finalOrderInfo);
                                                task.setFailTimes(LostOrderManager.DEFAULT_FAIL_TIMES);
                                                task.setFileDirPath(orderDirPath);
                                                task.setFileName(finalOrderInfo.getProductId() + ".json");
                                                task.setIsNewTask(true);
                                                LostOrderManager.getInstance().addTask(task);
                                            }
                                        }

                                    } catch (Exception e) {
                                        MLog.e("GooglePlayPay_seaGooglePayNotifyToServer_call:", e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            MLog.e("GooglePlayPay_onConsumeFinished_sign:", e);

                            Map<String, Object> errorMap = new HashMap<>();
                            errorMap.put("logMsg", "GooglePlayPay_onConsumeFinished_sign : " + e.getMessage());

                            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-109)", null, errorMap);
                        }
                    }
                }
            }

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases, String leitingNo, OrderBean orderInfo,String eMsg) {
                // Any purchase result stops the wait timers and closes the no-response dialog.
                // leitingNo falls back to the order's value when the callback's is blank.
                closeWaitingTimer(false);
                String productId = "";
                String orderLeitingNo = leitingNo;
                Bundle bundle = new Bundle();
                if (orderInfo != null) {
                    productId = orderInfo.getProductId();
                    if (PreCheck.isAnyBlankOrNull(leitingNo)) {
                        orderLeitingNo = orderInfo.getLeitingNo();
                    }
                }
                bundle.putString("productId", productId);
                bundle.putString("leitingNo", orderLeitingNo);
                PayReportHelper.getInstance().chargeReport("PurchasesUpdated", leitingNo, productId, billingResult, null, eMsg);
                // A null result gives -111 with the product and leitingNo already in the bundle.
                if (billingResult == null) {
                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("orderInfo", orderInfo);
                    errorMap.put("billingResult", billingResult);

                    payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-111)", bundle, errorMap);
                } else {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {//购买成功
                        try {
                            // An OK result with no purchase list asks the manager to look for
                            // out-of-app purchases.
                            if (purchases == null) {
                                //应该是积分商品的回调，检测积分商品取出后通知游戏
                                mBillingManager.checkOutAppPurchase();
                            } else {
                                for (Purchase purchase : purchases) {
                                    // A ".rew" purchase is stored and announced by
                                    // onPurchasesOutApp, and the return skips any remaining
                                    // purchases in the same list.
                                    if(onPurchasesOutApp(purchase)) {
                                        return;
                                    }
                                    if (purchase != null) {
                                        // orderInfo is a parameter reused by the loop, so an order
                                        // loaded from its file for one purchase is kept for later
                                        // purchases in the list.
                                        if(orderInfo == null) {
                                            try {
                                                Map map = MapUtil.getInstance().getMapParams(purchase.getOriginalJson());
                                                productId = String.valueOf(map.get("productId"));
                                                String orderStr = FileUtil.loadDataWithPath(String.format("%s/%s.json", mOrderDirPath, productId));
                                                if (!PreCheck.isAnyBlankOrNull(orderStr)) {
                                                    TypeToken<OrderBean> tt = new TypeToken<OrderBean>() {};
                                                    orderInfo = GsonUtil.gson().fromJson(orderStr, tt.getType());
                                                }
                                            }catch (Exception e){
                                                MLog.e(e);
                                            }
                                        }
                                        // The purchase JSON and signature are saved into the order
                                        // file before consuming, so the file can be resent if the
                                        // consume or server report does not finish.
                                        if(orderInfo != null) {
                                            orderInfo.setGooglePurchaseData(purchase.getOriginalJson());
                                            orderInfo.setGoogleDataSignature(purchase.getSignature());
                                            LostOrderManager.getInstance().saveOrder(mOrderDirPath, orderInfo);
                                        }
                                        // PURCHASED purchases are consumed, and the result returns
                                        // in onConsumeFinished. Any other state, such as PENDING,
                                        // gives -112 with the order's product and leitingNo when
                                        // known.
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            mBillingManager.consumeAsync(purchase, orderInfo, null);
                                        } else {
                                            Map<String, Object> errorMap = new HashMap<>();
                                            errorMap.put("orderInfo", orderInfo);
                                            errorMap.put("billingResult", billingResult);
                                            errorMap.put("logMsg", "purchaseState=" + purchase.getPurchaseState());
                                            if (orderInfo != null) {
                                                bundle.putString("productId", orderInfo.getProductId());
                                                bundle.putString("leitingNo", orderInfo.getLeitingNo());
                                            }
                                            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-112)", bundle, errorMap);
                                        }

                                    } else {
                                        // A null entry in the list gives -113; the loop then moves
                                        // on to the next purchase.
                                        Map<String, Object> errorMap = new HashMap<>();
                                        errorMap.put("orderInfo", orderInfo);
                                        errorMap.put("billingResult", billingResult);
                                        errorMap.put("logMsg", "purchase为空");

                                        payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-113)", bundle, errorMap);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // An exception while handling an OK result is reported and gives -114
                            // with no bundle.
                            MLog.e("GooglePlayPay_onPurchasesUpdated_OK_error:", e);
                            PayReportHelper.getInstance().chargeReport("PurchasesUpdatedException", leitingNo, productId, billingResult, null, "OK CODE 回调处理发生异常：" + e.getMessage());
                            Map<String, Object> errorMap = new HashMap<>();
                            errorMap.put("orderInfo", orderInfo);
                            errorMap.put("billingResult", billingResult);
                            errorMap.put("logMsg", "GooglePlayPay_onPurchasesUpdated_OK_Exception:" + e.getMessage());

                            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-114)", null, errorMap);
                        }
                    } else { // 支付失败
                        try {
                            String errorMessage = "";
                            String loadTag = "";
                            // The launch-failure check comes first. So ITEM_ALREADY_OWNED is
                            // consumed only when eMsg is not TAG_WAIT; in that case all INAPP
                            // purchases are consumed and the method returns without telling the
                            // game it failed.
                            if (TAG_WAIT.equals(eMsg)) {
                                loadTag = "(launch pay fail)";
                            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                mBillingManager.consumeAllPurchases(BillingClient.ProductType.INAPP, orderInfo);
                                return;
                            }
                            //删除本地订单
                            LostOrderManager.getInstance().deleteOrder(mOrderDirPath, orderInfo);
                            // For every other failure the local order file is deleted first. The
                            // message is then built as text:code,debug; for example code 1
                            // (USER_CANCELED) with debug message "x" gives "<fail text>:1,x".
                            errorMessage = SeaResUtil.getString("lt_android_pay_fail_msg") + ":" + billingResult.getResponseCode() + "," + billingResult.getDebugMessage() + loadTag;
                            final String message = errorMessage;
                            // The toast is posted to the UI thread because billing callbacks may
                            // arrive on another thread.
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            Map<String, Object> errorMap = new HashMap<>();
                            errorMap.put("orderInfo", orderInfo);
                            errorMap.put("billingResult", billingResult);
                            // The userCancel flag makes payFailNotify report the cancel message
                            // instead of the general failure message.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                errorMap.put("userCancel", "1");
                            }
                            payFailNotify(message, bundle, errorMap);
                        } catch (Exception e) {
                            // An exception in the failure branch gives -115 with the bundle.
                            MLog.e("GooglePlayPay_onPurchasesUpdated_error: ", e);
                            PayReportHelper.getInstance().chargeReport("PurchasesUpdatedException", leitingNo, productId, billingResult, null, "回调处理发生异常：" + e.getMessage());

                            Map<String, Object> errorMap = new HashMap<>();
                            errorMap.put("orderInfo", orderInfo);
                            errorMap.put("billingResult", billingResult);
                            errorMap.put("logMsg", "GooglePlayPay_onPurchasesUpdated_error: " + e.getMessage());

                            payFailNotify(SeaResUtil.getString("lt_android_pay_fail_msg") + "(-115)", bundle, errorMap);
                        }
                    }
                }
            }

            @Override
            public boolean onPurchasesOutApp(Purchase purchase) {
                // Detects out-of-app products by a product ID ending in ".rew": "gem.pack.rew"
                // gives ".rew" and matches, while "gem.rew.pack" gives ".pack" and does not. A
                // match stores the Purchase JSON under google_outapp_order_<productId> and
                // notifies the game. Parse errors or a missing productId are caught and give
                // false.
                if (purchase != null) {
                    try {
                        Gson gson = new Gson();
                        Map<String, Object> map = gson.fromJson(purchase.getOriginalJson(), Map.class);
                        if(map != null && map.size() > 0) {
                            String productId = (String)map.get("productId");
                            if (productId.contains(".")) {
                                String suffix = productId.substring(productId.lastIndexOf("."));
                                if(suffix != null && suffix.length() > 1 && suffix.equals(".rew")) {
                                    MLog.d("=========================>>>检测到有积分商品： " + purchase.getOriginalJson());
                                    MKV.defaultMKV().putString("google_outapp_order_" + productId, GsonUtil.gson().toJson(purchase));
                                    outAppPayNotifyGame(productId, purchase.getOrderId());
                                    return true;
                                }
                            }
                        }

                    } catch (Exception e) {
                        MLog.e("GooglePlayPay_onPurchasesOutApp_error:", e);
                    }
                }
                return false;
            }

            @Override
            public void onNotify(Object msg) {
                // The fail text is passed through String.format, so msg "x" gives "<text> [x] ".
                // If the text itself contains a stray '%', formatting throws and the plain text is
                // kept.
                String errorMessage = SeaResUtil.getString("lt_android_pay_fail_msg");
                try {
                    errorMessage = String.format(errorMessage + " [%s] ", msg);
                } catch (Exception e) {
                    MLog.e("GooglePlayPay_onNotify_error:", e);
                }
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("logMsg", errorMessage);

                payFailNotify(errorMessage, null, errorMap);
            }
        });
    }


    /**
     * 处理查询到的商品信息，转为map，方便之后的json转换
     * @param productDetails
     * @return
     */
    private Map<String, Object> productDetailsFormat(ProductDetails productDetails) {
        // Flattens one product into the map the game receives. price_amount_micros is in
        // millionths, so 990000 means 0.99 of the currency, and skuDetailsToken is always empty.
        // Products without one-time offer details cause a null dereference, which is caught and
        // returns an empty map.
        try {
            String productId = productDetails.getProductId();
            String productType = productDetails.getProductType();
            String title = productDetails.getTitle();
            String name = productDetails.getName();
            String description = productDetails.getDescription();
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            String formattedPrice = oneTimePurchaseOfferDetails.getFormattedPrice();
            long priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
            String priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();

            Map<String, Object> productMap = new HashMap<>();
            productMap.put("productId", productId);
            productMap.put("type", productType);
            productMap.put("title", title);
            productMap.put("name", name);
            productMap.put("description", description);
            productMap.put("price", formattedPrice);
            productMap.put("price_amount_micros", priceAmountMicros);
            productMap.put("price_currency_code", priceCurrencyCode);
            productMap.put("skuDetailsToken", "");
            return productMap;
        } catch (Exception e) {
            MLog.e("GooglePlayPay_productDetailsFormat_error:", e);
            return new HashMap<>();
        }
    }

    /**
     * 开启等待定时器
     *
     * @param tag
     */
    private void startWaitingTimer(String tag) {
        // Marks the loading state before starting, so any billing callback's closeWaitingTimer
        // cancels the timer. Any tag other than TAG_WAIT starts the retry timer.
        mIsShowedLoading = true;
        if (tag.equals(TAG_WAIT)) {
            if (mWaitCountDownTimer != null) {
                mWaitCountDownTimer.start();
            }
        } else {
            if (mRetryCountDownTimer != null) {
                mRetryCountDownTimer.start();
            }
        }
    }

    /**
     * 关闭等待定时器
     *
     * @param showTip true是显示，false是关闭
     */
    private void closeWaitingTimer(boolean showTip) {
        // 取消等待倒计时
        if (mIsShowedLoading) {
            // The timers are cancelled only while the loading flag is set, but the dialog is shown
            // or closed either way. true comes from timer expiry and false from billing callbacks.
            if (mWaitCountDownTimer != null) {
                mWaitCountDownTimer.cancel();
            }
            // 取消重试倒计时
            if (mRetryCountDownTimer != null) {
                mRetryCountDownTimer.cancel();
            }
            mIsShowedLoading = false;
        }

        if (showTip) {
            showTipsDialog();
        } else {
            closeTipsDialog();
        }
    }

    private void showTipsDialog() {
        // The bundle captures mProductId and mLeitingNo when the dialog opens. The content link
        // opens customer service; "finished" and the close button end the payment through
        // payFailNotify; retry starts the 15 s retry timer.
        final Bundle bundle = new Bundle();
        bundle.putString("productId", mProductId);
        bundle.putString("leitingNo", mLeitingNo);

        mPayNoResponseTipDialog = OverseaShowTipDialogManager.getInstance().showGpPayNoResponseTipDialog(mActivity, new OverseaShowTipDialogManager.DAddTextClickListener() {
            @Override
            public boolean onClickContent() {
                PayReportHelper.getInstance().noResReport(mActivity, "NoRes_Helper", mLeitingNo, mProductId);
                PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "showServiceCenter");
                return false;
            }

            @Override
            public boolean left() {
                PayReportHelper.getInstance().noResReport(mActivity, "NoRes_Finished", mLeitingNo, mProductId);

                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("logMsg", "充值无响应弹窗:点击已完成");
                payFailNotify(SeaResUtil.getString("lt_pay_common_finished"), bundle, errorMap);
                return false;
            }

            @Override
            public boolean right() {
                PayReportHelper.getInstance().noResReport(mActivity, "NoRes_Retry", mLeitingNo, mProductId);
                startWaitingTimer(TAG_RETRY);
                return false;
            }
        });
        
        if(mPayNoResponseTipDialog != null) {
            mPayNoResponseTipDialog.setCloseListener(new SingleCall() {
                @Override
                public void call(Object o) {
                    // Closing the dialog removes the loading tip, pops the dialog stack and ends
                    // the payment with the "finished" text, just like the left button.
                    closePayLoading();
                    //添加返回
                    DialogStack.getInstance().pop(mActivity);
                    Map<String, Object> errorMap = new HashMap<>();
                    errorMap.put("logMsg", "充值无响应弹窗:点击关闭");
                    payFailNotify(SeaResUtil.getString("lt_pay_common_finished"), bundle, errorMap);
                }
            });

        }
    }

    private void showBanTipsDialog() {
        try {
            // The left button opens customer service; the right button only returns.
            OverseaShowTipDialogManager.getInstance().showBanRecharge(mActivity, new OverseaShowTipDialogManager.DClickListener() {
                @Override
                public boolean left() {
                    PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "showServiceCenter");
                    return false;
                }

                @Override
                public boolean right() {
                    return false;
                }
            });

        } catch (Exception e) {
            MLog.e("GooglePlayPay_showBanTipsDialog_error", e);
        }
    }

    private void closeTipsDialog() {
        // back() dismisses the no-response dialog kept from showTipsDialog.
        if (mPayNoResponseTipDialog != null) {
            mPayNoResponseTipDialog.back();
        }
    }

    /**
     * 判断是否需要对商品进行加锁
     * @param productId
     * @param orderDirPath
     * @param fileList
     * @return
     */
    private OrderTask getNeedLockOrder(String productId, String orderDirPath, List<File> fileList) {
        // Returns a locked recovery task for the first unfinished order file whose product matches
        // exactly, or null. The file name is matched by substring and then checked against the
        // stored productId. For example, productId "gem1" matches the file "gem10.json", but that
        // order's "gem10" is rejected. A match also shows the waiting tip that doSdkPay's callback
        // removes.
        try {
            //队列重操作
            //若订单保证不能同时存在两种以上，则可以简化此处逻辑
            if(fileList != null && fileList.size() > 0) {
                for (File file : fileList) {
                    //检测到有锁单产品，就发起处理
                    if (file.getName().contains(productId)) {
                        String orderStr = FileUtil.loadDataWithPath(file.getAbsolutePath());
                        TypeToken<OrderBean> tt = new TypeToken<OrderBean>() {};
                        OrderBean orderInfo = GsonUtil.gson().fromJson(orderStr, tt.getType());
                        if (orderInfo != null && productId.equals(orderInfo.getProductId())) {
                            /**
                             * 显示有未处理完成的补发订单，等待兑付
                             */
                            try {
                                String waitNoFinOrderMsg = SeaResUtil.getString("lt_android_wait_no_finish_order_msg");
                                String tip;
                                if (PreCheck.isAnyBlank(waitNoFinOrderMsg)) {
                                    tip = ResUtil.getString(mActivity, ResId.string.lt_wait_no_finish_order_msg);
                                } else {
                                    tip = waitNoFinOrderMsg;
                                }
                                ProgressUtil.showPayTip(mActivity, tip);
                            } catch (Exception e) {
                                MLog.e("GooglePlay_isNeedLockOrder_tips:", e);
                            }
                            OrderTask orderTask = new OrderTask();
                            orderTask.setOrderInfo(orderInfo);
                            orderTask.setFailTimes(LostOrderManager.DEFAULT_FAIL_TIMES);
                            orderTask.setFileName(file.getName());
                            orderTask.setFileDirPath(orderDirPath);
                            // A new, locked task with the default fail budget is created, and the
                            // match ends the scan.
                            orderTask.setLocking(true);//加锁，则优先处理此订单并执行补单直到该订单处理完毕
                            orderTask.setIsNewTask(true);
                            return orderTask;
                        }
                    }
                }
            }
        }catch (Exception e) {
            MLog.e("GooglePlayPay_isNeedLockOrder:", e);
        }
        return null;
    }

    /**
     * 开始处理未完成订单
     * @param orderDirPath
     */
    private void startDealLostOrders(String orderDirPath){
        //然后执行订单补单逻辑
        if (!LostOrderManager.isOrderTaskRunning) {
            // Starts lost-order processing only when the static running flag is clear. While a
            // task runs, a later call with another directory changes nothing.
            LostOrderManager.getInstance().setContext(mActivity);
            LostOrderManager.getInstance().setSwitch(true);
            LostOrderManager.getInstance().startDealOrdersTask(mBillingManager, orderDirPath);
        }
    }

    /**
     * 获取本地订单目录
     * @param basePath
     * @param sid
     * @return
     */
    private String getOrderDirPath(String basePath, String sid) {
        // Example: basePath "/files", game "g", channel "c" and sid "42" give
        // "/files/ltSeaOrder/g/c/42". The catch builds the same string by concatenation.
        String dirPath = null;
        try {
            dirPath = String.format("%s/%s/%s/%s/%s", basePath, "ltSeaOrder", mGame, mChannelNo, sid);
        }catch (Exception e) {
            MLog.e("GooglePlayPay_getOrderDirPath:", e);
            dirPath = basePath + "/ltSeaOrder/" + mGame + "/" + mChannelNo + "/" + sid;
        }
        return dirPath;
    }

    /**
     * 获取配置表中谷歌支付等待时间
     * @return
     */
    private int getGooglePayWaitTime() {
        // The config value is read as milliseconds. "60000" gives a 60 s wait, while a blank or
        // non-numeric value such as "abc" keeps the default of 90000.
        int waitTime = 90000;
        try {
            if (mGooglePlayPayConfig != null) {
                String time = mGooglePlayPayConfig.getPayWaitTime();
                if(!PreCheck.isAnyBlankOrNull(time)) {
                    waitTime = Integer.parseInt(time);
                }
            }
        }catch (Exception e) {
            MLog.e("GooglePlayPay_getGooglePayWaitTime():", e);
        }
        return waitTime;
    }

    /**
     * Common failure exit. It clears isPaying, removes the loading tip, reports PayFail and sends
     * {"status":"2","message":eMsg,"data":PayBackBean} to the game callback, when one is set.
     */
    private void payFailNotify(String eMsg, Bundle bundle,  Map<String, Object> map) {
        isPaying = false;
        closePayLoading();

        PayBackBean payBackBean = new PayBackBean();
        payBackBean.setStatus("2");
        payBackBean.setResultMsg(eMsg);
        String currency = "";
        String gameOrderNo = "";
        String price = "";
        String leitingNo = "";
        // With no bundle the fields stay empty strings; a bundle missing a key yields null for
        // that field.
        if(bundle != null){
            currency = bundle.getString("currency");
            gameOrderNo = bundle.getString("gameOrderNo");
            price = bundle.getString("money");
            leitingNo = bundle.getString("leitingNo");
        }
        payBackBean.setLeitingNo(leitingNo);
        payBackBean.setMoney(price);
        payBackBean.setCurrency(currency);
        payBackBean.setGameOrder(gameOrderNo);

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", "2");
        resultMap.put("message", eMsg);
        resultMap.put("data", payBackBean);
        String result = GsonUtil.toJson(resultMap);

        // A null or empty map is replaced. Otherwise the caller's map is changed, because
        // callBackInfo is added to it.
        if(map == null || map.size() < 1) {
            map = new HashMap<>();
        }
        String msg = "Google充值失败";
        if("1".equals(map.get("userCancel"))) {
            msg = "取消充值";
        }
        map.put("callBackInfo", result);

        // The report uses mProductId, not any productId in the bundle.
        PayReportHelper.getInstance().chargeReport("PayFail", leitingNo, mProductId, null, map,  msg);

        if (mPayCallBack != null) {
            mPayCallBack.onComplete(result);
        }
    }

    /**
     * Status "1" is success. Any other non-blank status, such as "10003", passes to the game
     * unchanged, and a blank one becomes "2".
     */
    private void payNotifyGame(PayCommunicateDataBean bean, Map<String, Object> map) {
        // Final exit for action "4" events. It clears isPaying, removes the loading tip and sends
        // the result to the game callback; only non-success results are reported as PayFail.
        isPaying = false;
        closePayLoading();

        PayBackBean payBackBean = new PayBackBean();
        String payResult = bean.getStatus();
        String title;
        Bundle bundle = bean.getDataBundle();
        String currency = "";
        String gameOrderNo = "";
        String price = "";
        String leitingNo = "";
        if (bundle != null) {
            currency = bundle.getString("currency");
            gameOrderNo = bundle.getString("gameOrderNo");
            price = bundle.getString("money");
            leitingNo = bundle.getString("leitingNo");
        }
        if ("1".equals(payResult)) {
            title = SeaResUtil.getString("lt_android_pay_success_msg");

            payBackBean.setStatus("1");
            payBackBean.setLeitingNo(leitingNo);
            payBackBean.setMoney(price);
            payBackBean.setCurrency(currency);
            payBackBean.setGameOrder(gameOrderNo);
            // On success the productId is added only when present and non-empty.
            String productId = bundle.getString("productId");
            if (productId != null && productId.length() > 0) {
                payBackBean.setProductId(productId);
            }

            payBackBean.setResultMsg(title);
        } else {
            if (!PreCheck.isAnyBlankOrNull(payResult)) {
                payBackBean.setStatus(payResult);
            } else {
                // A blank status is replaced before the result map is built, so the top-level
                // status and the data status are both "2".
                payResult = "2";
                payBackBean.setStatus("2");
            }
            title = bean.getMessage();
            payBackBean.setResultMsg(title);
            if(map == null || map.size() < 1) {
                map = new HashMap<>();
            }
            // The failure report carries the serialized PayBackBean as callBackInfo, the same as
            // in payFailNotify.
            map.put("callBackInfo", GsonUtil.gson().toJson(payBackBean));

            PayReportHelper.getInstance().chargeReport("PayFail", leitingNo, mProductId, null, map, "Google充值失败(2)");
        }

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", payResult);
        resultMap.put("message", title);
        resultMap.put("data", payBackBean);
        String result = GsonUtil.toJson(resultMap);
        if (mPayCallBack != null) {
            mPayCallBack.onComplete(result);
        }
    }

    private void closePayLoading() {
        // Errors while dismissing the tip are only logged, so the notification that follows still
        // runs.
        try {
            ProgressUtil.dismissPayTip();
        } catch (Exception e) {
            MLog.e(e);
        }
    }

}
