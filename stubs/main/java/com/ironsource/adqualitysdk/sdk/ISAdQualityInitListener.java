package com.ironsource.adqualitysdk.sdk;

/**
 * Stand-in for IronSource AdQuality's init listener (the SDK is not served).
 */
public interface ISAdQualityInitListener {

    void adQualitySdkInitSuccess();

    void adQualitySdkInitFailed(ISAdQualityInitError error, String message);
}
