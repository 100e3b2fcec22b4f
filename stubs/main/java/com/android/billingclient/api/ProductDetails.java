package com.android.billingclient.api;

import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's product details, read from one product of the catalogue.
 */
public final class ProductDetails {

    private final String mProductId;
    private final String mProductType;
    private final JSONObject mJson;

    ProductDetails(String productId, String productType, JSONObject json) {
        mProductId = productId;
        mProductType = productType;
        mJson = json;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductType() {
        return mProductType;
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getName() {
        return mJson.optString("name");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        // Never null here, unlike Play Billing, which gives null for a product without a one-time
        // offer.
        return new OneTimePurchaseOfferDetails();
    }

    public final class OneTimePurchaseOfferDetails {

        public String getFormattedPrice() {
            return mJson.optString("price");
        }

        public long getPriceAmountMicros() {
            return mJson.optLong("price_amount_micros");
        }

        public String getPriceCurrencyCode() {
            return mJson.optString("price_currency_code");
        }
    }
}
