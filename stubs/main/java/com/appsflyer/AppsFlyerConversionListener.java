package com.appsflyer;

/**
 * Stand-in for the AppsFlyer SDK's conversion listener (not served); the app gives none.
 */
public interface AppsFlyerConversionListener {
}
