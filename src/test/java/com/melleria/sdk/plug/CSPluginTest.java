/*
 * Checks that the customer service plugin opens a mail intent to the default address, then to an
 * address set in settings, and starts nothing when its switch is off.
 */
package com.melleria.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.melleria.SdkTestBase;
import com.mtl.framework.plug.PlugRouter;

import org.junit.Test;

public class CSPluginTest extends SdkTestBase {

    /**
     * Calls showServiceCenter through the router and returns the next started intent, or null when
     * nothing was started.
     */
    private static Intent openService(Activity activity) {
        PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "showServiceCenter");
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void serviceMailsTheConfiguredOrDefaultAddress() throws Exception {
        Activity activity = startActivity();
        Intent mail = openService(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@studio.example", mail.getDataString());

        JsonObject settings = SERVER.settings();
        entity(settings, "customerServiceConfig").addProperty("email", "help@shining.example");
        useSettings(settings);
        assertEquals("mailto:help@shining.example", openService(activity).getDataString());

        // The same settings object is reused, so the custom email stays set while the switch is
        // turned off.
        entity(settings, "customerServiceConfig").addProperty("openSwitch", "0");
        useSettings(settings);
        assertNull(openService(activity));
    }
}
