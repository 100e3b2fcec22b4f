package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's consume parameters: the purchase token.
 */
public final class ConsumeParams {

    private String mPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static final class Builder {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            // A missing token is not checked here; Play Billing's build throws.
            return mParams;
        }
    }
}
