package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's purchase history record: Play's JSON and signature.
 */
public class PurchaseHistoryRecord {

    private final String mOriginalJson;
    private final String mSignature;

    PurchaseHistoryRecord(String originalJson, String signature) {
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
