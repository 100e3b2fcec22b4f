package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's product query: the products asked for.
 */
public final class QueryProductDetailsParams {

    List<Product> mProducts;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryProductDetailsParams mParams = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> products) {
            mParams.mProducts = products;
            return this;
        }

        public QueryProductDetailsParams build() {
            return mParams;
        }
    }

    public static final class Product {
        String mProductId;
        String mProductType;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final Product mProduct = new Product();

            public Builder setProductId(String productId) {
                mProduct.mProductId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                mProduct.mProductType = productType;
                return this;
            }

            /**
             * Does not check that id and type are set; Play Billing's build throws when either is
             * missing.
             */
            public Product build() {
                return mProduct;
            }
        }
    }
}
