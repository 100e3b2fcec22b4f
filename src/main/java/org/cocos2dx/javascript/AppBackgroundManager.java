package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells the listener when the app comes to the foreground (its first activity starts) and goes to
 * the background (its last started activity stops).
 */
public class AppBackgroundManager implements android.app.Application.ActivityLifecycleCallbacks {

    public interface IAppStateChangeListener {
        void onAppStateChanged(boolean isForeground);
    }

    private static AppBackgroundManager sInstance = new AppBackgroundManager();

    private int mStarted;
    private IAppStateChangeListener mListener;

    public static AppBackgroundManager getInstance() {
        return sInstance;
    }

    /**
     * Starts following the application's activities.
     */
    public static void init(android.app.Application application) {
        sInstance = new AppBackgroundManager();
        application.registerActivityLifecycleCallbacks(sInstance);
    }

    public void setAppStateListener(IAppStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStarted++ == 0 && mListener != null) {
            mListener.onAppStateChanged(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--mStarted == 0 && mListener != null) {
            mListener.onAppStateChanged(false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
