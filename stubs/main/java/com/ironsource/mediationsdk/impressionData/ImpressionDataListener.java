package com.ironsource.mediationsdk.impressionData;

/**
 * Stand-in for IronSource's impression listener (the SDK is not served).
 */
public interface ImpressionDataListener {

    void onImpressionSuccess(ImpressionData impressionData);
}
