package org.cocos2dx.javascript;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The page's beetleDevice: the Application's device values.
 */
public class Device {

    private final Application mApplication;

    public Device(Context context) {
        mApplication = (Application) context.getApplicationContext();
    }

    @JavascriptInterface
    public String getNetwork() {
        return mApplication.getNetwork();
    }

    @JavascriptInterface
    public String getImei() {
        return mApplication.getImei();
    }

    @JavascriptInterface
    public String getAndroidId() {
        return mApplication.getAndroidId();
    }

    @JavascriptInterface
    public String getSerial() {
        return mApplication.getSerial();
    }
}
