package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Billing's client (the library is not served here); only the members
 * the SDK calls. Products come from the catalogue file stubs/billing-catalogue.json in the working
 * directory. Every purchase answers USER_CANCELED (unpaid): this stand-in makes no paid purchase.
 * A test may put a store of its own in its place (testStore), whose purchases are kept on this
 * device's account until consumed, or which cannot connect. Answers reach the main thread, as Play's do.
 */
public class BillingClient {

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final String CATALOGUE = "stubs/billing-catalogue.json";

    /**
     * The store that answers a launched purchase in a test; set by tests only.
     */
    public interface Store {
        void launch(Activity activity, BillingFlowParams params, PurchasesUpdatedListener listener);

        /**
         * The response code of connecting to Play.
         */
        default int setup() {
            return BillingResponseCode.OK;
        }
    }

    public static volatile Store testStore;

    /** This device's Play account: purchases not yet consumed (by token), the last one of each product. */
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static final Map<String, Purchase> LAST = new LinkedHashMap<>();

    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        int setup = setup();
        mReady = setup == BillingResponseCode.OK;
        post(() -> listener.onBillingSetupFinished(result(setup)));
    }

    /**
     * A test's store that cannot connect also drops a connection made before it.
     */
    public boolean isReady() {
        return mReady && setup() == BillingResponseCode.OK;
    }

    private static int setup() {
        Store store = testStore;
        return store == null ? BillingResponseCode.OK : store.setup();
    }

    public void endConnection() {
        mReady = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        JSONObject products = catalogue().optJSONObject("products");
        for (QueryProductDetailsParams.Product product : params.mProducts) {
            JSONObject details = products.optJSONObject(product.mProductId);
            if (details != null) {
                found.add(new ProductDetails(product.mProductId, product.mProductType, details));
            }
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Store store = testStore;
        if (store != null) {
            store.launch(activity, params, mListener);
        } else {
            post(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    /**
     * Keeps a purchase on this device's Play account until it is consumed.
     */
    static void keep(Purchase purchase) {
        synchronized (OWNED) {
            OWNED.put(purchase.getPurchaseToken(), purchase);
            LAST.put(purchase.getProducts().get(0), purchase);
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned;
        synchronized (OWNED) {
            owned = OWNED.remove(params.getPurchaseToken()) != null;
        }
        post(() -> listener.onConsumeResponse(result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken()));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> owned;
        synchronized (OWNED) {
            owned = new ArrayList<>(OWNED.values());
        }
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        synchronized (OWNED) {
            for (Purchase purchase : LAST.values()) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        }
        post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records));
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    static JSONObject catalogue() {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("no billing catalogue " + CATALOGUE, e);
        }
    }
}
