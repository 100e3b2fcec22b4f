package com.ironsource.mediationsdk.sdk;

/**
 * Stand-in for IronSource's init listener (the SDK is not served).
 */
public interface InitializationListener {

    void onInitializationComplete();
}
