/*
 * Sends game and SDK events to ShuShu through ShushuLogHelper, which initOnApplication must set up
 * first; both report calls share one path that differs only in the source tag.
 */
package com.melleria.sdk.plug;

import android.app.Application;

import com.melleria.sdk.utils.ShushuLogHelper;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the game's and the SDK's events to ShuShu. The callback, when given, gets
 * {"status":"1"} once ShuShu took the event, else {"status":"2"}.
 */
@APlug
public class ShushuReportPlugin extends Plug {

    @Override
    public void initOnApplication(Application application) {
        ShushuLogHelper.getInstance().init(application);
    }

    @APlugFunc
    public void gameReport(OptCallBack<Object> callBack, String eventName, String eventValue) {
        report(callBack, "game", eventName, eventValue);
    }

    @APlugFunc
    public void sdkReport(OptCallBack<Object> callBack, String eventName, String eventValue) {
        report(callBack, "sdk", eventName, eventValue);
    }

    private void report(OptCallBack<Object> callBack, String source, String eventName, String eventValue) {
        // Example: sdkReport(cb, "login", "{}") sends the event login with source sdk and data {}.
        Map<String, Object> properties = new HashMap<>();
        properties.put("source", source);
        properties.put("data", eventValue);
        ShushuLogHelper.getInstance().report(eventName, properties, reported -> {
            // The callback may be null, and then the report's outcome is dropped.
            if (callBack != null) {
                Map<String, String> result = new HashMap<>();
                result.put("status", reported ? "1" : "2");
                callBack.onComplete(GsonUtil.toJson(result));
            }
        });
    }
}
