package com.ironsource.adqualitysdk.sdk;

/**
 * Stand-in for IronSource AdQuality's settings (the SDK is not served): the test mode and the
 * init listener, made by its Builder.
 */
public class ISAdQualityConfig {

    private final ISAdQualityInitListener mInitListener;

    private ISAdQualityConfig(ISAdQualityInitListener initListener) {
        mInitListener = initListener;
    }

    ISAdQualityInitListener getAdQualityInitListener() {
        return mInitListener;
    }

    public static class Builder {

        private ISAdQualityInitListener mInitListener;

        public Builder setTestMode(boolean testMode) {
            return this;
        }

        public Builder setAdQualityInitListener(ISAdQualityInitListener listener) {
            mInitListener = listener;
            return this;
        }

        public ISAdQualityConfig build() {
            return new ISAdQualityConfig(mInitListener);
        }
    }
}
