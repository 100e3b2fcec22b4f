/*
 * Turns each event's JSON values into a Bundle and logs it with FirebaseAnalytics, using the
 * Application kept by initOnApplication.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Reports events to Firebase Analytics.
 */
@APlug(category = "EVENT_CATEGORY")
public class FirebasePlugin extends Plug {

    private Application mApplication;

    @Override
    public void initOnApplication(Application application) {
        mApplication = application;
    }

    /**
     * Logs the event; eventValue is a JSON object whose numbers stay numbers and whose other
     * values become text.
     */
    @APlugFunc
    public void eventReport(String eventKey, String eventValue) {
        MLog.d("FirebasePlugin | " + eventKey + " " + eventValue);
        Bundle params = new Bundle();
        try {
            JSONObject values = new JSONObject(eventValue);
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = values.get(key);
                if (value instanceof Number) {
                    // All numbers go in as doubles, so {"count":2} is logged as count 2.0.
                    // Booleans, strings and nested objects take the text branch, so true becomes
                    // "true".
                    params.putDouble(key, ((Number) value).doubleValue());
                } else {
                    params.putString(key, String.valueOf(value));
                }
            }
        } catch (Exception e) {
            // A parse failure, or one partway through, is only logged. The event is still logged
            // below with whatever parameters were put before the failure, none if the text was not
            // an object.
            MLog.e("FirebasePlugin | eventValue is no JSON object: " + eventValue, e);
        }
        FirebaseAnalytics.getInstance(mApplication).logEvent(eventKey, params);
    }
}
