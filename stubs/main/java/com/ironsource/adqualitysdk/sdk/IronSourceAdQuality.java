package com.ironsource.adqualitysdk.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for IronSource AdQuality (the SDK is not served): plain, it watches no ads; its init
 * completes at once and tells the config's listener.
 */
public class IronSourceAdQuality {

    private static final IronSourceAdQuality INSTANCE = new IronSourceAdQuality();

    public static IronSourceAdQuality getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String appKey, ISAdQualityConfig config) {
        Log.d("IronSourceAdQuality", "initialize " + appKey);
        if (config.getAdQualityInitListener() != null) {
            config.getAdQualityInitListener().adQualitySdkInitSuccess();
        }
    }
}
