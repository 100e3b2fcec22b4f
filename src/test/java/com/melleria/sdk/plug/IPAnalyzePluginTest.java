/*
 * Tests the IP attribution plugin. attribution() asks getAttribution asynchronously and parses the
 * answer. A server status of zero becomes status 1 with the server's data, a wrong signing key
 * maps to 70003 with the server's message, and a switched-off config answers 30.
 */
package com.melleria.sdk.plug;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.melleria.SdkTestBase;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.plug.PlugRouter;

import org.junit.Test;

import java.util.Map;

public class IPAnalyzePluginTest extends SdkTestBase {

    private Map<?, ?> attribution() {
        Answers answers = new Answers();
        PlugRouter.getRouter().executeSDKFuncAsync(answers, "IPAnalyzePlugin", "getAttribution");
        return GsonUtil.fromJson((String) answers.await(), Map.class);
    }

    @Test
    public void serverStatusZeroGivesTheData() {
        startActivity();
        Map<?, ?> answer = attribution();
        assertEquals("1", answer.get("status"));
        // The data holds the caller's IP as the test server sees it, and the game name.
        assertEquals("127.0.0.1", ((Map<?, ?>) answer.get("data")).get("ip"));
        assertEquals("shining", ((Map<?, ?>) answer.get("data")).get("game"));
    }

    @Test
    public void failingServerStatusIsMapped() throws Exception {
        JsonObject settings = SERVER.settings();
        // A key unlike the server's makes the server reject the signature.
        entity(settings, "ipResolutionConfig").addProperty("key", "NOT_THE_SERVER_KEY");
        useSettings(settings);
        startActivity();
        Map<?, ?> answer = attribution();
        assertEquals("70003", answer.get("status"));
        assertEquals("sign error", answer.get("message"));
    }

    @Test
    public void switchedOffAnswers30() throws Exception {
        JsonObject settings = SERVER.settings();
        entity(settings, "ipResolutionConfig").addProperty("openSwitch", "0");
        useSettings(settings);
        startActivity();
        assertEquals("30", attribution().get("status"));
    }
}
