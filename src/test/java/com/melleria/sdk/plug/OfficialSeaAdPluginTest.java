/*
 * Tests the official ad plugin's IronSource handling through one shared Answers instance. ask()
 * notes how many answers exist and sends a request. answer() waits for the answer at that index
 * and shortens it to status, or status/code. Business 1 checks availability and business 2 shows
 * an ad, and IronSource listener events arrive later as extra answers on the same callback. Bad
 * input answers 2, a switched-off config answers 30, and impression revenue is logged for each
 * impression and in batches once it reaches one cent.
 */
package com.melleria.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.melleria.SdkTestBase;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.plug.PlugRouter;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import standin.ReportApi;

public class OfficialSeaAdPluginTest extends SdkTestBase {

    private static final String CHECK = "{\"adPlatform\":\"1\",\"adType\":\"1\",\"business\":\"1\"}";
    private static final String SHOW = "{\"adPlatform\":\"1\",\"adType\":\"1\",\"business\":\"2\",\"place\":\"shop\",\"userId\":\"ad42\"}";

    private final Answers answers = new Answers();

    private String ask(String param) {
        // The index is taken before the call, so the answer read belongs to this call even when
        // earlier listener events have also landed in results.
        int index = answers.results.size();
        PlugRouter.getRouter().executeSDKFuncAsync(answers, "OfficialAdPlugin", "handleIronsource", param);
        return answer(index);
    }

    /**
     * The answer's status, and its data.code after a slash when it has one, e.g. "1/0".
     */
    private String answer(int index) {
        await(() -> answers.results.size() > index);
        Map<?, ?> answer = GsonUtil.fromJson((String) answers.results.get(index), Map.class);
        Object code = ((Map<?, ?>) answer.get("data")).get("code");
        return answer.get("status") + (code == null ? "" : "/" + code);
    }

    @Test
    public void availabilityAndShowAreAnsweredAndReported() {
        startActivity();
        // Before any ad is delivered, the check answers code 0 and the show answers code 6.
        assertEquals("1/0", ask(CHECK));
        assertEquals("1/6", ask(SHOW));
        // The show also reports status 3 for user ad42 to the flying ad path, and to the ShuShu
        // path with the quotes escaped inside the event JSON.
        await(() -> sent(ReportApi.FLYING_AD_PATH, "\"sid\":\"ad42\"", "\"status\":3")
                && sent(ReportApi.SHUSHU_PATH, "sdk_ironsource_log", "\\\"sid\\\":\\\"ad42\\\"", "\\\"status\\\":3"));

        // Delivering an ad adds a third answer, index 2, with code 1. After that, check answers 1,
        // show answers 3, and a check after the show answers 0 again.
        IronSource.deliverAd(new AdInfo());
        assertEquals("1/1", answer(2));
        assertEquals("1/1", ask(CHECK));
        assertEquals("1/3", ask(SHOW));
        assertEquals("1/0", ask(CHECK));
    }

    @Test
    public void listenerEventsGiveTheirCodes() {
        startActivity();
        ask(CHECK);
        LevelPlayRewardedVideoListener listener = IronSource.getRewardedVideoListener();
        // The placement carries the reward name gem, which the rewarded answer repeats.
        Placement placement = new Placement("shop", "gem", 5);
        listener.onAdClicked(placement, new AdInfo());
        listener.onAdRewarded(placement, new AdInfo());
        listener.onAdClosed(new AdInfo());
        listener.onAdUnavailable();
        // Clicked, rewarded, closed and unavailable give codes 4, 2, 5 and 0, in the order they
        // were fired.
        assertEquals("1/4 1/2 1/5 1/0", answer(1) + " " + answer(2) + " " + answer(3) + " " + answer(4));
        assertTrue(answers.results.get(2).toString().contains("\"rewardName\":\"gem\""));
    }

    @Test
    public void badInputAnswers2() {
        startActivity();
        assertEquals("2", ask(""));
        assertEquals("2", ask("{}"));
        assertEquals("2", ask(CHECK.replace("\"business\":\"1\"", "\"business\":\"\"")));
        assertEquals("2", ask(SHOW.replace("shop", "")));
    }

    @Test
    public void switchedOffAnswers30() throws Exception {
        JsonObject settings = SERVER.settings();
        entity(settings, "officialSeaAdConfig").addProperty("openIronSourceSwitch", "0");
        useSettings(settings);
        startActivity();
        assertEquals("30", ask(CHECK));
    }

    @Test
    public void revenueIsBatchedFromOneCent() throws Exception {
        startActivity();
        List<ImpressionDataListener> kept = IronSource.getImpressionDataListeners();
        ImpressionDataListener listener = kept.get(kept.size() - 1);
        // Each impression is logged on its own, and 0.005 alone stays below the one-cent batch.
        listener.onImpressionSuccess(impression(0.005));
        assertEquals(1, logged("AppsFlyerLib", "logEvent Ad_Impression_Revenue"));
        assertEquals(0, logged("AppsFlyerLib", "logEvent Total_Ads_Revenue_001"));
        // Two impressions of 0.005 add up to 0.01, which sends one Total_Ads_Revenue_001 event to
        // each logger. The third impression leaves that count at one, so the sum starts over after
        // each batch.
        listener.onImpressionSuccess(impression(0.005));
        assertEquals(1, logged("AppsFlyerLib", "logEvent Total_Ads_Revenue_001 {lt_ad_price=0.01"));
        assertEquals(1, logged("FirebaseAnalytics", "logEvent Total_Ads_Revenue_001"));
        listener.onImpressionSuccess(impression(0.005));
        assertEquals(1, logged("AppsFlyerLib", "logEvent Total_Ads_Revenue_001"));
    }

    private static ImpressionData impression(double revenue) throws Exception {
        return new ImpressionData(new JSONObject().put("revenue", revenue).put("adNetwork", "ironSource").put("adUnit", "rewarded_video"));
    }
}
