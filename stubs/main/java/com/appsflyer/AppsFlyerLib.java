package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the AppsFlyer SDK (not served): plain, it sends nothing; it logs the events it is
 * given (tag "AppsFlyerLib") and makes this install's AppsFlyer id.
 */
public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String mUid;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.d(TAG, "init " + devKey);
        return this;
    }

    public void start(Context context) {
        Log.d(TAG, "start");
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "logEvent " + eventName + " " + eventValues);
    }

    /**
     * The install's id, made on first use as AppsFlyer does: the time and a random number.
     */
    public synchronized String getAppsFlyerUID(Context context) {
        if (mUid == null) {
            mUid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
        }
        return mUid;
    }
}
