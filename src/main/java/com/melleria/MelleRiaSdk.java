/*
 * Boots the SDK from the Application: it sets up the key-value store and settings, registers each
 * plug with the shared router and hands it the application, then adds the data report log
 * exporter. A lifecycle callback holds one game activity, calls init on every registered plug with
 * it, and forwards that activity's start, resume, pause, stop and destroy to every plug while
 * ignoring other activities. Activity results, permission results and configuration changes do not
 * arrive through that callback, so the game's activity must pass them to the three static methods
 * below.
 */
package com.melleria;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.melleria.config.ConfigService;
import com.melleria.overseas.DataReportExporter;
import com.melleria.sdk.plug.AppsflyerLogPlugin;
import com.melleria.sdk.plug.CSPlugin;
import com.melleria.sdk.plug.CommunityPlugin;
import com.melleria.sdk.plug.CompanyentityPlugin;
import com.melleria.sdk.plug.DeviceAccessPlugin;
import com.melleria.sdk.plug.FirebasePlugin;
import com.melleria.sdk.plug.FlyingAdLog;
import com.melleria.sdk.plug.FlyingPayPerf;
import com.melleria.sdk.plug.GoogleLoginPlugin;
import com.melleria.sdk.plug.IPAnalyzePlugin;
import com.melleria.sdk.plug.LocalizationPlugin;
import com.melleria.sdk.plug.OfficialSeaAdPlugin;
import com.melleria.sdk.plug.OverseaAccountPlugin;
import com.melleria.sdk.plug.OverseaAutoLoginPlugin;
import com.melleria.sdk.plug.OverseaGuestLoginPlugin;
import com.melleria.sdk.plug.OverseaPayPlugin;
import com.melleria.sdk.plug.PolicyPlugin;
import com.melleria.sdk.plug.ShushuReportPlugin;
import com.mtl.framework.kv.MKV;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.PlugRouter;

/**
 * The SDK's start. initOnApplication reads the settings and registers the plugs; the first
 * activity created is the game's, and its creation and lifecycle reach every plug.
 */
public class MelleRiaSdk {

    /**
     * Null until an activity is created and again once that activity is destroyed; while it is
     * set, no newly created activity replaces it.
     */
    private static Activity sGameActivity;

    public static PlugRouter getService() {
        return PlugRouter.getRouter();
    }

    public static void initOnApplication(Application application) {
        // Cleared so the game activity is taken afresh from the next activity created after this
        // call.
        sGameActivity = null;
        // The store and settings come first, so both are ready by the time any plug's
        // initOnApplication runs.
        MKV.init(application);
        ConfigService.getService().init(application);
        PlugRouter router = PlugRouter.getRouter();
        for (Plug plug : new Plug[]{new CompanyentityPlugin(), new LocalizationPlugin(), new ShushuReportPlugin(),
                new DeviceAccessPlugin(), new IPAnalyzePlugin(), new FlyingAdLog(), new FlyingPayPerf(), new CommunityPlugin(),
                new PolicyPlugin(), new OverseaAccountPlugin(), new OverseaAutoLoginPlugin(), new OverseaGuestLoginPlugin(),
                new GoogleLoginPlugin(), new OverseaPayPlugin(), new CSPlugin(), new AppsflyerLogPlugin(), new FirebasePlugin(),
                new OfficialSeaAdPlugin()}) {
            // Each plug is registered before its own initOnApplication runs, in the order of the
            // array above.
            router.register(plug);
            plug.initOnApplication(application);
        }
        MLog.addExporter(new DataReportExporter());
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // A second activity created while one is held neither replaces it nor runs plug
                // init again.
                if (sGameActivity == null) {
                    sGameActivity = activity;
                    for (Plug plug : router.getPlugs()) {
                        plug.init(activity);
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // An identity comparison: only the held instance counts, so another activity's
                // start is not forwarded.
                if (activity == sGameActivity) {
                    router.getPlugs().forEach(Plug::onStart);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == sGameActivity) {
                    router.getPlugs().forEach(Plug::onResume);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == sGameActivity) {
                    router.getPlugs().forEach(Plug::onPause);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity == sGameActivity) {
                    router.getPlugs().forEach(Plug::onStop);
                }
            }

            // Saving instance state is not forwarded to plugs.
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == sGameActivity) {
                    // Plugs get onDestroy while the activity is still held; clearing it afterwards
                    // lets the next created activity become the game activity and init every plug
                    // again.
                    router.getPlugs().forEach(Plug::onDestroy);
                    sGameActivity = null;
                }
            }
        });
    }

    /**
     * Every registered plug receives each result whatever its request code, so each plug has to
     * pick out its own codes.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (Plug plug : PlugRouter.getRouter().getPlugs()) {
            plug.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The same fan-out applies to permission results: all plugs see every request code and its
     * grants.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (Plug plug : PlugRouter.getRouter().getPlugs()) {
            plug.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Every plug gets the new configuration, whichever activity reports it.
     */
    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        for (Plug plug : PlugRouter.getRouter().getPlugs()) {
            plug.onConfigurationChanged(newConfig);
        }
    }
}
