package com.melleria.sdk.plug.pay.manager;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.melleria.sdk.plug.pay.data.OrderBean;
import com.mtl.framework.log.MLog;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * The SDK's wrapper on Google Play's billing client. Each request waits for a connection; the
 * results of the purchase in flight and of consumes go to the BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /** Play keeps at most 64 characters in each obfuscated id. */
    private static final int OBFUSCATED_ID_LENGTH = 64;
    /** The eMsg of onPurchasesUpdated when the purchase could not be launched. */
    private static final String LAUNCH_FAIL = "1";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(BillingResult billingResult, String orderNo, Purchase purchase, OrderBean orderInfo, String msg);

        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases, String leitingNo, OrderBean orderInfo, String eMsg);

        /**
         * True when the purchase was made outside the app and is handled as such.
         */
        boolean onPurchasesOutApp(Purchase purchase);

        void onNotify(Object msg);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mListener;
    private final BillingClient mBillingClient;
    private String mLeitingNo;
    private OrderBean mOrderInfo;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        executeServiceRequest(listener::onBillingClientSetupFinished,
                failed -> listener.onNotify("billing setup " + failed.getResponseCode()));
    }

    /**
     * Runs the request at once when connected, else after connecting; a failed connection's
     * result goes to the request's own listener through onSetupFailed.
     */
    private void executeServiceRequest(Runnable request, Consumer<BillingResult> onSetupFailed) {
        if (mBillingClient.isReady()) {
            request.run();
            return;
        }
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    request.run();
                } else {
                    onSetupFailed.accept(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                MLog.d("BillingManager | service disconnected");
            }
        });
    }

    public void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> productList, ProductDetailsResponseListener listener) {
        executeServiceRequest(() -> mBillingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(productList).build(), listener),
                failed -> listener.onProductDetailsResponse(failed, Collections.emptyList()));
    }

    /**
     * Launches Play's purchase of the product. The order number goes into the purchase as its
     * obfuscated account id (and profile id, for what passes 64 characters).
     */
    public void initiatePurchaseFlow(String productId, String productType, String userId, String leitingNo, OrderBean orderBean) {
        mLeitingNo = leitingNo;
        mOrderInfo = orderBean;
        MLog.d("BillingManager | purchase " + productId + " for " + userId + ", order " + leitingNo);
        List<QueryProductDetailsParams.Product> products = Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId).setProductType(productType).build());
        queryProductDetailsAsync(products, (billingResult, details) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
                BillingResult unavailable = billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ? billingResult
                        : BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                        .setDebugMessage("no product " + productId).build();
                mListener.onPurchasesUpdated(unavailable, null, leitingNo, orderBean, LAUNCH_FAIL);
                return;
            }
            String accountId = leitingNo.length() > OBFUSCATED_ID_LENGTH ? leitingNo.substring(0, OBFUSCATED_ID_LENGTH) : leitingNo;
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details.get(0)).build()))
                    .setObfuscatedAccountId(accountId);
            if (leitingNo.length() > OBFUSCATED_ID_LENGTH) {
                params.setObfuscatedProfileId(leitingNo.substring(OBFUSCATED_ID_LENGTH));
            }
            BillingResult launched = mBillingClient.launchBillingFlow(mActivity, params.build());
            if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                mListener.onPurchasesUpdated(launched, null, leitingNo, orderBean, LAUNCH_FAIL);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        mListener.onPurchasesUpdated(billingResult, purchases, mLeitingNo, mOrderInfo, "PurchasesUpdated " + billingResult.getResponseCode());
    }

    /**
     * Consumes the purchase; the result goes to the listener with the order.
     */
    public void consumeAsync(Purchase purchase, OrderBean orderInfo, String msg) {
        consume(purchase.getPurchaseToken(), purchase, orderInfo, mListener, msg == null ? "GoogleConsume" : msg);
    }

    /**
     * Consumes the purchase of that token; the result is only logged.
     */
    public void consumeAsync(String purchaseToken) {
        ConsumeResponseListener logged = (billingResult, token) -> MLog.d("BillingManager | consumed " + token + ": " + billingResult);
        executeServiceRequest(() -> mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), logged),
                failed -> logged.onConsumeResponse(failed, purchaseToken));
    }

    /**
     * Consumes a purchase of a saved order; the result goes to the given listener.
     */
    public void consumeAsyncForLostOrder(String purchaseToken, Purchase purchase, OrderBean orderInfo, BillingUpdatesListener listener) {
        consume(purchaseToken, purchase, orderInfo, listener, "LostOrderConsume");
    }

    private void consume(String purchaseToken, Purchase purchase, OrderBean orderInfo, BillingUpdatesListener listener, String msg) {
        ConsumeResponseListener consumed = (billingResult, token) -> listener.onConsumeFinished(billingResult, purchase.getOrderId(), purchase, orderInfo, msg);
        executeServiceRequest(() -> mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), consumed),
                failed -> consumed.onConsumeResponse(failed, purchaseToken));
    }

    /**
     * Consumes every owned purchase of that type (after Play said the item is already owned);
     * the order goes with the purchase of its product.
     */
    public void consumeAllPurchases(String productType, OrderBean orderInfo) {
        queryBillingPurchasesRecord(productType, (billingResult, purchases) -> {
            if (purchases == null || purchases.isEmpty()) {
                mListener.onNotify("no owned purchase " + billingResult.getResponseCode());
                return;
            }
            for (Purchase purchase : purchases) {
                if (!mListener.onPurchasesOutApp(purchase)) {
                    boolean ofOrder = orderInfo != null && purchase.getProducts().contains(orderInfo.getProductId());
                    consumeAsync(purchase, ofOrder ? orderInfo : null, "ConsumeOwned");
                }
            }
        });
    }

    /**
     * Hands every owned purchase to the listener's out-of-app check.
     */
    public void checkOutAppPurchase() {
        queryBillingPurchasesRecord(BillingClient.ProductType.INAPP, (billingResult, purchases) -> {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    mListener.onPurchasesOutApp(purchase);
                }
            }
        });
    }

    /**
     * The owned (not consumed) purchases.
     */
    public void queryBillingPurchasesRecord(String skuType, PurchasesResponseListener listener) {
        executeServiceRequest(() -> mBillingClient.queryPurchasesAsync(skuType, listener),
                failed -> listener.onQueryPurchasesResponse(failed, Collections.emptyList()));
    }

    /**
     * The last purchase of each product, consumed or not.
     */
    public void queryBillingRecord(String skuType, PurchaseHistoryResponseListener listener) {
        executeServiceRequest(() -> mBillingClient.queryPurchaseHistoryAsync(skuType, listener),
                failed -> listener.onPurchaseHistoryResponse(failed, null));
    }

    public void onDestroy() {
        mBillingClient.endConnection();
    }
}
