package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for IronSource's integration check (the SDK is not served): it has no ad networks to
 * check and says so in the log.
 */
public class IntegrationHelper {

    public static void validateIntegration(Activity activity) {
        Log.d("IntegrationHelper", "validateIntegration: no ad network adapters (stand-in)");
    }
}
