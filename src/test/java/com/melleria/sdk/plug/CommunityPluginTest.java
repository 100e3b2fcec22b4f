/*
 * Tests the community follow plugin through the router. follow() runs followCommunity
 * asynchronously and returns the answer's status, and opened() takes the VIEW intent it started.
 * Discord opens an invite link. Facebook answers 2 with a toast when the app is missing, and
 * otherwise picks its link form by the installed version code. Blank input answers 2, and a
 * switched-off config answers 30.
 */
package com.melleria.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.gson.JsonObject;
import com.melleria.SdkTestBase;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.plug.PlugRouter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class CommunityPluginTest extends SdkTestBase {

    private static final String FACEBOOK = "{\"communityName\":\"facebook\",\"communityParam\":\"shining\"}";

    private static Object follow(String param) {
        Answers answers = new Answers();
        PlugRouter.getRouter().executeSDKFuncAsync(answers, "CommunityPlugin", "followCommunity", param);
        return GsonUtil.fromJson((String) answers.await(), Map.class).get("status");
    }

    private static String opened(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Registers a Facebook package with the shadow package manager, so the plugin sees it
     * installed with this version code.
     */
    private static void installFacebook(Activity activity, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        info.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void discordOpensTheInvite() {
        Activity activity = startActivity();
        assertEquals("1", follow("{\"communityName\":\"discord\",\"communityParam\":\"shining\"}"));
        assertEquals("https://discord.gg/shining", opened(activity));
    }

    @Test
    public void facebookOpensByItsVersionWhenInstalled() {
        Activity activity = startActivity();
        assertEquals("2", follow(FACEBOOK));
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast());

        installFacebook(activity, 3002849);
        assertEquals("1", follow(FACEBOOK));
        assertEquals("fb://page/shining", opened(activity));
        installFacebook(activity, 3002850);
        assertEquals("1", follow(FACEBOOK));
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/shining", opened(activity));
    }

    @Test
    public void blankParamAnswers2() {
        startActivity();
        // An empty string and a JSON object without a community name both count as blank.
        assertEquals("2", follow(""));
        assertEquals("2", follow("{}"));
    }

    @Test
    public void switchedOffAnswers30() throws Exception {
        JsonObject settings = SERVER.settings();
        entity(settings, "communityConfig").addProperty("openSwitch", "0");
        useSettings(settings);
        startActivity();
        assertEquals("30", follow(FACEBOOK));
    }
}
