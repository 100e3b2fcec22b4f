package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for IronSource mediation (the SDK is not served): plain, with no ad inventory. Its init
 * completes at once. It keeps the listeners it is given, so that a test can deliver an ad, an ad
 * event or an impression through them (the run cannot, so its ads are never available); a rewarded
 * video is available only once an ad was delivered, and showing it uses the ad up.
 */
public class IronSource {

    private static final String TAG = "IronSource";
    /** IronSource's code for a show without an ad. */
    private static final int ERROR_NO_ADS_TO_SHOW = 509;

    private static final List<ImpressionDataListener> sImpressionDataListeners = new CopyOnWriteArrayList<>();
    private static LevelPlayRewardedVideoListener sRewardedVideoListener;
    private static AdInfo sAd;

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        sImpressionDataListeners.add(listener);
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    public static void init(Activity activity, String appKey, InitializationListener listener) {
        Log.d(TAG, "init " + appKey);
        listener.onInitializationComplete();
    }

    public static boolean isRewardedVideoAvailable() {
        return sAd != null;
    }

    /**
     * Opens the delivered ad, or tells the listener that there is none to show.
     */
    public static void showRewardedVideo(String placementName) {
        Log.d(TAG, "showRewardedVideo " + placementName);
        AdInfo ad = sAd;
        sAd = null;
        if (sRewardedVideoListener == null) {
            return;
        }
        if (ad == null) {
            sRewardedVideoListener.onAdShowFailed(new IronSourceError(ERROR_NO_ADS_TO_SHOW, "Show Fail - No ads to show"), null);
        } else {
            sRewardedVideoListener.onAdOpened(ad);
        }
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    /**
     * Delivers an ad (for the tests): it becomes available and the listener hears so.
     */
    public static void deliverAd(AdInfo adInfo) {
        sAd = adInfo;
        if (sRewardedVideoListener != null) {
            sRewardedVideoListener.onAdAvailable(adInfo);
        }
    }

    /**
     * The kept rewarded video listener, through which a test delivers an ad event.
     */
    public static LevelPlayRewardedVideoListener getRewardedVideoListener() {
        return sRewardedVideoListener;
    }

    /**
     * The kept impression listeners, through which a test delivers an impression.
     */
    public static List<ImpressionDataListener> getImpressionDataListeners() {
        return sImpressionDataListeners;
    }
}
