package com.ironsource.adqualitysdk.sdk;

/**
 * Stand-in for IronSource AdQuality's init errors (the SDK is not served); the stand-in's init
 * never fails, so it names none.
 */
public enum ISAdQualityInitError {
}
