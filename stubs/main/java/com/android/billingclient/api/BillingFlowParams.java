package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's purchase parameters: the product and the obfuscated ids that
 * Play writes into the purchase.
 */
public final class BillingFlowParams {

    ProductDetails mProductDetails;
    String mAccountId;
    String mProfileId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            // Keeps only the first entry, unlike Play Billing, which keeps the whole list.
            mParams.mProductDetails = list.get(0).mProductDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            mParams.mAccountId = accountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            mParams.mProfileId = profileId;
            return this;
        }

        /**
         * Does not check that product details were given, unlike Play Billing's build.
         */
        public BillingFlowParams build() {
            return mParams;
        }
    }

    public static final class ProductDetailsParams {
        ProductDetails mProductDetails;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final ProductDetailsParams mParams = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                mParams.mProductDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return mParams;
            }
        }
    }
}
