/*
 * Starts AppsFlyer when the application is created and keeps that Application. eventReport and
 * getAppsFlyerId both use it, so they rely on initOnApplication having run first.
 */
package com.melleria.sdk.plug;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.AppsflyerConfig;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.util.Map;

/**
 * Reports events to AppsFlyer, started with the dev key of the settings.
 */
@APlug(category = "EVENT_CATEGORY")
public class AppsflyerLogPlugin extends Plug {

    private Application mApplication;

    @Override
    public void initOnApplication(Application application) {
        mApplication = application;
        AppsflyerConfig config = ConfigService.getService().getConfigInfo().getAppsflyerConfig();
        // With no AppsFlyer config the dev key passed is null. The conversion listener argument is
        // null, so no conversion data is received here.
        AppsFlyerLib.getInstance().init(config == null ? null : config.getDevKey(), null, application);
        AppsFlyerLib.getInstance().start(application);
    }

    /**
     * Logs the event; eventValue is a JSON object of its values.
     */
    @APlugFunc
    @SuppressWarnings("unchecked")
    public void eventReport(String eventKey, String eventValue) {
        MLog.d("AppsflyerLogPlugin | " + eventKey + " " + eventValue);
        // The JSON text becomes a Map for logEvent, so for eventValue {"level":3} AppsFlyer gets
        // the key level with its parsed value.
        AppsFlyerLib.getInstance().logEvent(mApplication, eventKey, GsonUtil.fromJson(eventValue, Map.class));
    }

    @APlugFunc
    public String getAppsFlyerId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(mApplication);
    }
}
