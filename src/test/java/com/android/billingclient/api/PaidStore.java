package com.android.billingclient.api;

import android.app.Activity;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A store for tests that takes payment: a launched purchase is paid, carries the obfuscated ids the
 * app set and is signed with the catalogue's licence key.
 */
public class PaidStore implements BillingClient.Store {

    private static int sOrders;

    @Override
    public void launch(Activity activity, BillingFlowParams params, PurchasesUpdatedListener listener) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.0000-" + ++sOrders)
                    .put("packageName", activity.getPackageName())
                    .put("productId", params.mProductDetails.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", params.mAccountId)
                    .put("obfuscatedProfileId", params.mProfileId)
                    .put("quantity", 1);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(BillingClient.catalogue().getString("licenseKey").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            Purchase purchase = new Purchase(json.toString(),
                    Base64.encodeToString(mac.doFinal(json.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
            BillingClient.keep(purchase);
            BillingClient.post(() -> listener.onPurchasesUpdated(BillingClient.result(BillingClient.BillingResponseCode.OK),
                    Collections.singletonList(purchase)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
