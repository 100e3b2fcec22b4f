/*
 * Recovers in-app purchases whose server notification never completed. Order JSON files in a
 * directory are loaded as tasks into a bounded deque, and a single engine thread hands each task
 * to a pool of three workers. Each worker finds the matching Google Play purchase, consumes it and
 * posts its data to the pay server. startDealOrdersTask must be called to load files and start or
 * wake the engine; the billing manager it passes is stored once and used by every worker. Any
 * failing step calls addTask, which requeues the task until its fail count runs out. A confirmed
 * server result or a purchase absent from history deletes the order file, and the outcome reaches
 * the task's SingleCall as a Boolean.
 */
package com.melleria.sdk.plug.pay.manager;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.google.gson.reflect.TypeToken;
import com.melleria.base.constant.BaseConstant;
import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.FileUtil;
import com.melleria.base.utils.MD5Util;
import com.melleria.base.utils.MapUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.GooglePlayPayConfig;
import com.melleria.sdk.plug.pay.PayReportHelper;
import com.melleria.sdk.plug.pay.data.OrderBean;
import com.melleria.sdk.plug.pay.data.OrderTask;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.base.Singleton;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.http.HttpManager;
import com.mtl.framework.http.callback.StringCallback;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.PlugRouter;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * 补单管理器
 */
public class LostOrderManager {
    /**
     * Single instance returned by getInstance. The constructor is private, so the queue, engine
     * thread and billing manager are shared by every caller.
     */
    private static final Singleton<LostOrderManager> LostOrderManagerSingleton = new Singleton<LostOrderManager>() {
        @Override
        public LostOrderManager create() {
            return new LostOrderManager();
        }
    };
    private Activity mActivity;
    /**
     * Base address of the pay server; seaPayNotifyToServerNoTips appends the notify path to it.
     */
    protected String mPayUrl;
    /**
     * Fixed pool of three threads for ComplementOrderRunnable, so at most three run bodies execute
     * at once while the engine keeps dispatching.
     */
    private ExecutorService mExecutor = null;
    /**
     * Set only by the first non-null setBillingManager call; every worker and consumeOrder use
     * this one instance.
     */
    private BillingManager mBillingManager;
    /**
     * The queue is capped at 50 tasks. When it is full, offer refuses a task, while add and
     * addFirst throw; addTask catches and logs that error.
     */
    private LinkedBlockingDeque<OrderTask> mComplementQueue = new LinkedBlockingDeque<>(50);
    /**
     * Engine thread, created on the first startDealOrdersTask call; later calls and addTask wake
     * it with LockSupport.unpark.
     */
    private Thread mTaskThread;
    /**
     * Loop condition of the engine. Once false, the engine leaves its loop after the current pass
     * and is not restarted, since startDealOrdersTask only unparks an existing thread.
     */
    private boolean mTaskSwitchOpen = true;
    private String mGame = ConfigService.getService().getGameInfo().getGame();
    private String mChannelNo = ConfigService.getService().getGameInfo().getChannel();
    /**
     * Set true by startDealOrdersTask and whenever the engine dispatches a task. Set false when
     * the engine finds the queue empty and parks, or when an exception escapes its loop.
     */
    public volatile static boolean isOrderTaskRunning = false;
    /**
     * Starting fail count for tasks built from files; the constructor replaces 3 with the
     * configured value.
     */
    public static int DEFAULT_FAIL_TIMES = 3;

    private LostOrderManager() {
        mExecutor = Executors.newFixedThreadPool(3);
        // Read once at construction, so every task loaded by this instance starts from the same
        // count.
        DEFAULT_FAIL_TIMES = getConfigTimes();

        // The config chain may throw if a level is missing; the error is logged and the blank
        // check below supplies a fallback.
        try {
            //初始化支付地址
            mPayUrl = ConfigService.getService().getConfigInfo().getSdkDomainConfig().getPayUrl();
        } catch (Exception e) {
            MLog.e("LostOrderManager()_error:", e);
        }
        // A missing or blank config URL falls back to the default URL returned synchronously by a
        // plugin call.
        if (PreCheck.isAnyBlankOrNull(mPayUrl)) {
            mPayUrl = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getPayDefaultUrl");
        }
    }
    public static LostOrderManager getInstance() {
        return LostOrderManagerSingleton.get();
    }

    /**
     * 获取配置补单的次数的值
     * @return
     */
    private int getConfigTimes() {
        // Used when config is absent, blank or not a number. For example, a configured "5" gives
        // 5, while "abc" makes parseInt throw, the error is logged and 3 is returned.
        int times = 3;
        try {
            GooglePlayPayConfig googlePlayPayConfig = ConfigService.getService().getConfigInfo().getGooglePlayPayConfig();
            String strTimes = "";
            if (googlePlayPayConfig != null) {
                strTimes = googlePlayPayConfig.getOrderComplementTimes();
            }
            if (!PreCheck.isAnyBlankOrNull(strTimes)) {
                times = Integer.parseInt(strTimes);
            }
        } catch (Exception e) {
            MLog.e("LostOrderManager_getConfigTimes:", e);
        }
        return times;
    }

    /**
     * 设置上下文
     *
     * @param context
     */
    public void setContext(Activity context) {
        mActivity = context;
    }

    /**
     * 设置计费管理器
     * @param billingManager
     */
    public void setBillingManager(BillingManager billingManager) {
        // Only the first manager is kept, and later calls, including the one in each
        // startDealOrdersTask, leave it unchanged. A null argument leaves the field null, so a
        // later call can still set it.
        if (mBillingManager == null) {
            mBillingManager = billingManager;
        }
    }

    /**
     * 设置补单的开关
     * @param isOpen
     */
    public void setSwitch(boolean isOpen) {
        mTaskSwitchOpen = isOpen;
    }

    /**
     * 设置补单任务 符合条件的订单将被添加到补单队列中
     * @param manager
     * @param orderFilePath
     */
    public void startDealOrdersTask(BillingManager manager, String orderFilePath) {
        MLog.d("启动补单任务 orderFilePath："+orderFilePath);
        //设置任务运行状态为 执行状态
        isOrderTaskRunning = true;
        setBillingManager(manager);
        // Files are queued before the engine is started or woken, so the engine's first size check
        // already sees them.
        loadOrders(orderFilePath);
        if (mTaskThread == null) {
            mTaskThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    engineComplementOrders();
                }
            });
            mTaskThread.start();
        } else {
            // unpark wakes a parked engine. If the engine is busy, the permit is kept and its next
            // park returns at once, so newly loaded tasks are not missed.
            LockSupport.unpark(mTaskThread);
        }
    }

    /**
     * 订单补单引擎
     */
    private void engineComplementOrders() {
        try {
            while (mTaskSwitchOpen) {
                try {
                    // Size is checked first, so an empty queue leads to park instead of spinning
                    // on poll.
                    if (mComplementQueue != null && mComplementQueue.size() >= 1) {
                        // poll waits at most two seconds and returns null on timeout, in which
                        // case the loop checks again.
                        OrderTask task = mComplementQueue.poll(2, TimeUnit.SECONDS);
                        if (task == null)
                            continue;
                        isOrderTaskRunning = true;//启动补单任务
                        // The task is handed to the pool and the engine loops at once; outcomes
                        // come back later through addTask or deleteOrderFile, not here.
                        mExecutor.execute(new ComplementOrderRunnable(task));
                    } else {
                        //任务为空、停车
                        isOrderTaskRunning = false;//停止补单任务
                        // park can also return without an unpark, so the loop rechecks the queue
                        // each time it wakes.
                        LockSupport.park(mTaskThread);
                    }
                } catch (Exception e) {
                    MLog.e("LostOrderManager_engineComplementOrders_while_error:", e);
                }
            }
        } catch (Exception e) {
            isOrderTaskRunning = false;//停止补单任务
            MLog.e("LostOrderManager_engineComplementOrders_error:", e);
        }

    }

    /**
     * 补单任务对象
     */
    class ComplementOrderRunnable implements Runnable {
        /**
         * Order being recovered; only its product id is matched against Google Play records.
         */
        OrderTask task;

        ComplementOrderRunnable(OrderTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Step one asks billing for currently owned in-app purchases. The first one whose
            // productId equals the order's is consumed, and only if none match does the search
            // move on to purchase history.
            try {
                if (task == null)
                    return;
                //提取谷歌的购买记录
                mBillingManager.queryBillingPurchasesRecord(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                        try {
                            MLog.d(String.format("ComplementOrderRunnable 【补单】提取购买记录 billingResult：%s \n purchaseList:%s", billingResult, purchaseList));
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                //提取购买记录 成功
                                if (purchaseList != null && purchaseList.size() > 0){
                                    for (Purchase purchase : purchaseList){
                                        // The purchase JSON is parsed into a map. A parse failure
                                        // requeues the whole task rather than skipping to the next
                                        // purchase.
                                        Map<String, Object> map = MapUtil.getInstance().getMapParams(purchase.getOriginalJson());
                                        if (map != null){
                                            //消耗订单
                                            String productId = String.valueOf(map.get("productId"));
                                            String purchaseToken = String.valueOf(map.get("purchaseToken"));
                                            // Matching is by product id only, so the first owned
                                            // purchase of that product is taken for this order.
                                            if (task.getOrderInfo().getProductId().equals(productId)) {
                                                // false marks an owned purchase, so consumeOrder
                                                // reports this purchase's own JSON and signature.
                                                consumeOrder(purchaseToken, purchase, task, false);
                                                return;
                                            }
                                        }else {
                                            //解析失败，重新入队
                                            addTask(task);
                                            return;
                                        }
                                    }
                                }
                                //购买记录中没有对应订单，开始查询历史交易记录
                                pollPurchaseHistory();
                            }else{
                                //提取购买记录 失败
                                addTask(task);
                            }
                        }catch (Exception e){
                            MLog.e("ComplementOrderRunnable_onQueryPurchasesResponse_error:", e);
                            addTask(task);
                        }
                    }
                });

            } catch (Exception e) {
                MLog.e("ComplementOrderRunnable_error:", e);
                addTask(task);
            }
        }

        /**
         * 查询历史交易记录
         */
        private void pollPurchaseHistory() {
            // Step two scans purchase history. A matching record is consumed with lastLostOrder
            // true; if no record matches, or the history is empty, the order file is deleted and
            // the task ends there.
            mBillingManager.queryBillingRecord(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesHistoryList) {
                    try {
                        MLog.d(String.format("ComplementOrderRunnable 【补单】提取交易记录 billingResult：%s \n purchasesHistoryList:%s", billingResult, purchasesHistoryList));
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            //结果返回成功，检索订单
                            if (purchasesHistoryList != null && purchasesHistoryList.size() > 0) {
                                for (PurchaseHistoryRecord purchaseHistoryRecord : purchasesHistoryList) {
                                    Map<String, Object> map = MapUtil.getInstance().getMapParams(purchaseHistoryRecord.getOriginalJson());
                                    if (map == null) {
                                        addTask(task);
                                        return;
                                    }
                                    // A Purchase is rebuilt from the history record's JSON and
                                    // signature, so consumeOrder receives the same type as in step
                                    // one.
                                    Purchase purchase = new Purchase(purchaseHistoryRecord.getOriginalJson(), purchaseHistoryRecord.getSignature());
                                    String productId = String.valueOf(map.get("productId"));
                                    String purchaseToken = String.valueOf(map.get("purchaseToken"));
                                    //当前任务的商品ID在交易记录中，则进行消耗操作
                                    if (task.getOrderInfo().getProductId().equals(productId)) {
                                        // 消耗订单
                                        consumeOrder(purchaseToken, purchase, task, true);
                                        return;
                                    }
                                }
                                MLog.d("没有找到对应的订单，执行删除: " + task);
                                // 交易记录中没有对应订单，执行删除
                                deleteOrderFile(task);
                            } else {
                                // 该用户没有购买历史，执行删除
                                MLog.d("该用户没有购买记录，执行删除: " + task);
                                deleteOrderFile(task);
                            }
                        } else {
                            //结果返回失败，则重新进行添加
                            addTask(task);
                        }

                    } catch (Exception e) {
                        MLog.e("ComplementOrderRunnable_onPurchaseHistoryResponse_error:", e);
                        addTask(task);
                    }
                }
            });
        }

    }

    /**
     * 消耗订单
     * @param purchaseToken
     * @param purchase
     * @param task
     * @param lastLostOrder 是否来自历史交易记录的订单
     */
    private void consumeOrder(String purchaseToken, Purchase purchase, OrderTask task, boolean lastLostOrder) {
        // Without a billing manager the task goes back through addTask, which may use up one fail
        // count.
        MLog.d("【补单】消耗订单："+task);
        if (mBillingManager == null) {
            addTask(task);
            return;
        }
        // Only onConsumeFinished is acted on; the other listener methods are left empty.
        mBillingManager.consumeAsyncForLostOrder(purchaseToken, purchase,task.getOrderInfo(), new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {

            }

            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList, String orderId, OrderBean orderBean, String payReportType) {

            }

            @Override
            public boolean onPurchasesOutApp(Purchase purchaseInApp) {
                return false;
            }

            @Override
            public void onConsumeFinished(BillingResult consumeBillingResult, String inappId, Purchase purchase, OrderBean order, String payReportType) {
                try {
                    MLog.d(String.format("【补单】消耗订单结果 consumeBillingResult: %s \n 订单信息:%s", consumeBillingResult, order));
                    PayReportHelper.getInstance().chargeReport("GoogleComplementConsumeResult", order.getLeitingNo(), order.getProductId(), consumeBillingResult,null,"补单订单消耗");
                    // ITEM_NOT_OWNED is handled like OK, so a purchase that is no longer owned
                    // still has its data sent to the server.
                    if (consumeBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || consumeBillingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        // 消耗成功，向服务端提交支付结果
                        String data = purchase.getOriginalJson();
                        String sign = purchase.getSignature();
                        //历史交易记录中的订单，使用支付订单上谷歌返回的数据和签名
                        if (lastLostOrder && !PreCheck.isAnyBlankOrNull(order.getGooglePurchaseData())){
                            // For history matches whose order holds stored purchase data, that
                            // stored data and signature replace those of the rebuilt record.
                            data = order.getGooglePurchaseData();
                            sign = order.getGoogleDataSignature();
                        }
                        String leitingNo = order.getLeitingNo();
                        // 生成token
                        String token = MD5Util.getMd5(leitingNo + sign + PayConstant.G_1).toLowerCase();
                        // Encoding comes after the token: the MD5 is built over the raw signature,
                        // while the request carries the URL-encoded one.
                        sign = URLEncoder.encode(sign, "UTF-8");
                        //补单参数
                        String purchaseData = String.format("{\"purchaseData\":%s,\"dataSignature\":\"%s\"}", data, sign);
                        // purchaseData embeds data unquoted as a JSON value and is passed along
                        // only as report data.
                        Map<String, String> params = new HashMap<>();
                        params.put("data", data);
                        params.put("sign", sign);
                        params.put("developerPayload", leitingNo);
                        params.put("token", token);
                        // A count of 3 allows the first request plus up to three retries. On
                        // "done" the order file is deleted, and any other result requeues the
                        // task.
                        seaPayNotifyToServerNoTips(order.getLeitingNo(), order.getProductId(), params, purchaseData, 3, new SingleCall<String>() {
                            @Override
                            public void call(String result) {
                                try {
                                    if ("done".equals(result)) {
                                        task.setDone(true);
                                        deleteOrderFile(task);
                                    } else {
                                        addTask(task);
                                    }
                                }catch (Exception e){
                                    MLog.e("LostOrderManager_seaPayNotifyToServerNoTips_call_error:", e);
                                    addTask(task);
                                }
                            }
                        });
                    } else {
                        addTask(task);
                    }
                }catch (Exception e){
                    MLog.e("LostOrderManager_consumeOrder_error:", e);
                    addTask(task);
                }
            }
            

            @Override
            public void onNotify(Object msg) {

            }
        });
    }

    /**
     * 补单通知服务端 不显示通知结果信息
     * @param orderId
     * @param productId
     * @param params
     * @param reportData 数据上报
     * @param callBack 回调的执行状态 done: 成功 not_done：失败
     */
    private void seaPayNotifyToServerNoTips(String orderId, String productId, Map<String, String> params,String reportData, int times, final SingleCall callBack) {
        try {
            MLog.d(String.format("【补单】通知服务端校验 参数:%s",params));
            // The notify path is appended to mPayUrl, which holds either the configured URL or the
            // plugin default.
            String url = mPayUrl + "/pay/googleplayNotifyBack.do";

            Map<String, Object> reportMap = new HashMap<>();
            reportMap.put("notifyParams", params);
            reportMap.put("url", url);
            reportMap.put("isLostOrder", "1");//标记补单
            // Reports the notify attempt before the request is made, so the report exists even if
            // the request throws.
            PayReportHelper.getInstance().chargeReport("PayNotifyServer", orderId, productId, null,null,"(补单)调用服务端校验充值接口");

            doSeaGooglePayNotifyNoTips(orderId, productId, params, url, reportData, times, callBack);
        } catch (Exception e) {
            MLog.e("LostOrderManager_seaPayNotifyToServerNoTips_error:",e);
            if (callBack != null) {
                callBack.call("not_done");
            }
        }
    }

    /**
     * 不显示结果
     */
    private void doSeaGooglePayNotifyNoTips(final String orderId, String productId, final Map<String, String> params, final String url, final String reportData, final int times, final SingleCall callBack) {
        try {
            MLog.d(String.format("【补单】执行通知服务端校验 times:%s ， 参数:%s ",times , params));
            // POST with a timeout of 5, spaces stripped from the URL and the four params, sent
            // through the helper that supports backup domains.
            HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().post()
                            .setTimeout(5)
                    .url(url.replaceAll(" ", ""))
                    .addParam("data", params.get("data"))
                    .addParam("sign", params.get("sign"))
                    .addParam("developerPayload", params.get("developerPayload"))
                    .addParam("token", params.get("token")),new StringCallback() {
                @Override
                public void onError(Throwable e, long statusCode) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("notifyParams", params);
                    map.put("url", url);
                    map.put("isLostOrder", "1");//标记补单

                    PayReportHelper.getInstance().chargeReport("PayNotifyServerResult",  orderId, productId, null,null,"(补单)服务端通知结果onError", "onError:" + e.getMessage());
                    // Each failed request retries with times minus one. With times 3 there are at
                    // most four requests, and not_done is reported only after the last one fails.
                    if (times > 0) {
                        doSeaGooglePayNotifyNoTips(orderId, productId, params, url, reportData, times - 1, callBack);
                    } else {
                        if (callBack != null) {
                            callBack.call("not_done");
                        }
                    }
                }

                @Override
                public void onResponse(String result, long statusCode, double progress, double speed) {
                    Map<String, Object> reportMap = new HashMap<>();
                    reportMap.put("response", result);
                    reportMap.put("params", GsonUtil.toJson(params));
                    reportMap.put("code", statusCode);
                    PayReportHelper.getInstance().chargeReport("PayNotifyServerResult", orderId, productId, null,reportMap,"(补单)服务端通知结果");
                    // dealResponse returns false only for a reply that parses to null, a blank or
                    // "error" status, or a parse exception. Those retry like an error, while true
                    // means dealResponse has already called back.
                    if (!dealResponse(orderId, productId, result, reportData, callBack)) {
                        if (times > 0) {
                            doSeaGooglePayNotifyNoTips(orderId, productId, params, url, reportData, times - 1, callBack);
                        } else {
                            if (callBack != null) {
                                callBack.call("not_done");
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            MLog.e("LostOrderManager_doSeaGooglePayNotifyNoTips_error:",e);
            Map<String, Object> reportMap = new HashMap<>();
            reportMap.put("notifyParams", params);
            reportMap.put("url", url);
            reportMap.put("isLostOrder", "1");//标记补单
            PayReportHelper.getInstance().chargeReport("PayNotifyServerResult", orderId, productId, null, null,"(补单)调用服务端校验充值接口异常","(补单)调用服务端校验充值接口异常:"+e.getMessage());

            // Any non-negative count reports not_done here without a retry.
            if (times >= 0) {
                if (callBack != null) {
                    callBack.call("not_done");
                }
            }
        }

    }

    /**
     * 处理结果
     *
     * @param result
     * @param reportData 数据上报
     * @return
     */
    private boolean dealResponse(String orderId, String productId, String result, String reportData, SingleCall callBack) {
        try {
            // The reply is parsed with Gson into a map. A reply that parses to null counts as
            // failure, so the caller sends another request.
            Map<String, String> resultMap = GsonUtil.gson().fromJson(result, Map.class);
            if (resultMap == null) {
                Map<String, Object> map = new HashMap<>();
                map.put("response", result);
                map.put("reportData", reportData);
                map.put("isLostOrder", "1");//标记补单
                String.format("(补单)服务端返回数据处理失败 response[%s]", result);
                return false;
            }
            String status = resultMap.get(BaseConstant.HTTP_RESULT_KEY_STATUS);
            // A missing or blank status, or "error", also returns false and leads to another
            // request.
            if (PreCheck.isAnyBlank(status) || "error".equals(status)) {
                Map<String, Object> map = new HashMap<>();
                map.put("response", result);
                map.put("reportData", reportData);
                map.put("isLostOrder", "1");//标记补单
                String.format("(补单)服务端返回数据status[%s]", status);
                return false;
            }
            // These three statuses count as done; consumeOrder's callback then deletes the order
            // file.
            if ("success".equals(status)
                    || "1".equals(status)
                    || "70018".equals(status)) {
                //通知成功
                if (callBack != null) {
                    callBack.call("done");
                }
                return true;
            } else if ("20015".equals(status)) {
                if (callBack != null) {
                    callBack.call("done");
                }
                // 20015 is also treated as done, so this status too removes the order file.
                Map<String, Object> map = new HashMap<>();
                map.put("response", result);
                map.put("reportData", reportData);
                map.put("isLostOrder", "1");//标记补单
                String.format("(补单)服务端返回status[%s]", status);
                return true;
            } else if ("30001".equals(status)
                    || "70007".equals(status)) {
                //通知未完成，稍后重试
                if (callBack != null) {
                    callBack.call("not_done");
                }
                // 30001 and 70007 report not_done but return true, so no further HTTP retry is
                // made here; consumeOrder's callback requeues the task instead.
                Map<String, Object> map = new HashMap<>();
                map.put("response", result);
                map.put("reportData", reportData);
                map.put("isLostOrder", "1");//标记补单
                String.format("(补单)服务端返回status[%s]", status);
                return true;
            } else {
                //其他状态，都当作成功来处理
                if (callBack != null) {
                    callBack.call("done");
                }
                // Any status not listed above is reported as done, so it also removes the order
                // file.
                Map<String, Object> map = new HashMap<>();
                map.put("response", result);
                map.put("reportData", reportData);
                map.put("isLostOrder", "1");//标记补单
                String.format("(补单)服务端返回status[%s]", status);
                return true;
            }
        } catch (Exception e) {
            // A parse exception returns false without calling back, leaving the retry or not_done
            // to the caller.
            MLog.e("LostOrderManager_dealResponse_error:", e);
            Map<String, Object> map = new HashMap<>();
            map.put("response", result);
            map.put("reportData", reportData);
            map.put("isLostOrder", "1");//标记补单
            String.format("(补单)处理服务端返回数据异常[%s]", e.getMessage());
            return false;
        }
    }


    /**
     * 保存订单
     * @param filePathDir
     * @param orderBean
     */
    public void saveOrder(String filePathDir, OrderBean orderBean) {
        try {
            // The file name depends only on the product id, so two pending orders of the same
            // product share one file name, and a directory holds at most one of them.
            String fileName = orderBean.getProductId() + ".json";
            String dataJson = GsonUtil.gson().toJson(orderBean);
            FileUtil.saveDataNew(dataJson, filePathDir, fileName);
        } catch (Exception e) {
            MLog.e("LostOrderManager_saveOrder_error:", e);
        }
    }

    /**
     * 删除订单
     * @param filePathDir
     * @param orderBean
     */
    public void deleteOrder(String filePathDir, OrderBean orderBean) {
        try {
            // The path is built as /dir/productId.json, the same name saveOrder writes.
            String fileName = String.format("/%s/%s.json", filePathDir, orderBean.getProductId());
            FileUtil.deleteFile(fileName);
        } catch (Exception e) {
            MLog.e("LostOrderManager_deleteOrder_error:", e);
        }
    }

    /**
     * 从本地 删除订单文件
     *
     * @param task
     */
    private void deleteOrderFile(OrderTask task) {
        if (task == null){
            return;
        }

        // Deletion uses the directory and file name recorded when the task was loaded from disk.
        String filterPath = task.getFileDirPath();
        String queryName = task.getFileName();
        SingleCall callBack = task.getCallBack();
        boolean result = false;
        // A blank directory skips deletion, so the callback receives false.
        if (!PreCheck.isAnyBlankOrNull(filterPath)){
            result = FileUtil.deleteFile(filterPath,queryName);
        }
        // The callback receives a Boolean here, the same type addTask passes on final failure.
        if (callBack != null){
            callBack.call(result);
        }
    }

    /**
     * 获取未处理的订单列表
     *
     * @param filePathDir
     * @return
     */
    public List<File> getUntreatedOrderFiles(String filePathDir) {
        try {
            // An exception while listing is logged and null is returned, which loadOrders treats
            // as no orders.
            return FileUtil.getDirAllFiles(filePathDir);
        } catch (Exception e) {
            MLog.e("LostOrderManager_getUntreatedOrderFiles_error:", e);
        }
        return null;
    }



    /**
     * 添加任务对象
     * @param task
     */
    public void addTask(OrderTask task) {
        try {
            MLog.d("【补单】添加任务: "+task);
            if (mComplementQueue == null)
                return;
            if (task != null) {
                //新任务，添加到补单队列的首位，以便被优先处理
                if (task.isNewTask()){
                    // addFirst puts the new task ahead of older ones. The flag is then cleared, so
                    // later requeues of this task count as retries.
                    mComplementQueue.addFirst(task);
                    //如果是新任务，则重置状态
                    task.setIsNewTask(false);
                }else {
                    SingleCall call = null;
                    try {
                        //重复任务
                        call = task.getCallBack();
                        //失败次数自减1
                        int failTimes = task.getFailTimes() - 1;
                        // Example with a start count of 3: the first failed retry leaves 2 and
                        // requeues, the second leaves 1 and requeues, and the third leaves 0 and
                        // calls back false. A configured count of 1 or less fails on the first
                        // retry.
                        task.setFailTimes(failTimes);
                        //自减后不为0，重新入队，反之，回调失败。
                        if (failTimes > 0) {
                            // Repeat tasks go to the tail, so new tasks placed with addFirst are
                            // served before them.
                            mComplementQueue.add(task);
                        } else if (null != call) {
                            call.call(false);
                        }
                    } catch (Exception e) {
                        MLog.e(e);
                        if (null != call) {
                            call.call(false);
                        }
                    }
                }
            }

            // Wakes the engine whenever the queue holds work. Before the engine thread exists this
            // is skipped, and startDealOrdersTask starts it instead.
            if (mComplementQueue != null && mComplementQueue.size() > 0 && mTaskThread != null) {
                LockSupport.unpark(mTaskThread);
            }
        } catch (Exception e) {
            MLog.e("LostOrderManager_addTask_error:", e);
        }
    }

    /**
     * 从本地文件中导入订单
     *
     * @param filePathDir
     */
    private void loadOrders(String filePathDir) {
        // A null list from a failed listing, or an empty directory, loads nothing.
        List<File> fileList = getUntreatedOrderFiles(filePathDir);
        if (fileList != null) {
            try {
                int count = fileList.size();
                if (count > 0) {
                    for (File file : fileList) {
                        //读取订单信息，封装参数，构建订单任务对象，存入订单补单队列
                        packOrderTaskWithFile(filePathDir, file);
                    }
                }
            } catch (Exception e) {
                MLog.e("LostOrderManager_loadOrders_error:", e);
            }
        }
    }

    /**
     * 将地址封装为任务对象
     * @param dirPath
     * @param file
     */
    private void packOrderTaskWithFile(String dirPath, File file) {
        try {
            // Blank file content is skipped and the file is left on disk.
            String result = FileUtil.loadDataWithPath(file.getAbsolutePath());
            if (PreCheck.isAnyBlank(result)) {
                return;
            }
            // The TypeToken gives Gson the OrderBean type. Malformed JSON throws, and the catch
            // below logs it and skips only this file.
            OrderBean orderBean = GsonUtil.gson().fromJson(result, new TypeToken<OrderBean>() {
            }.getType());
            // Each task records its directory and file name, so deleteOrderFile can later remove
            // the same file.
            OrderTask task = new OrderTask();
            //设置订单
            task.setOrderInfo(orderBean);
            //设置默认失败次数
            task.setFailTimes(DEFAULT_FAIL_TIMES);
            //设置订单文件名
            task.setFileName(file.getName());
            //设置目录路径
            task.setFileDirPath(dirPath);
            // With all 50 slots taken, offer leaves the task out rather than wait, since the engine
            // is started or woken only after loading; its file stays and is loaded again next time.
            mComplementQueue.offer(task);
        } catch (Exception e) {
            MLog.e("LostOrderManager_packOrderTaskWithFile_error:",e);
        }

    }
}
