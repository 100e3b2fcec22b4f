/*
 * Tests the ad log and pay performance plugins through the router. report() sends an eventReport
 * and reads the answer. ours() keeps only requests whose body holds this test's user id u42,
 * because other reports also go to the flying ad path. The tests cover signing and delivery, a
 * status given as a number, a missing place answering 2 with no request, retries against a failing
 * URL, and pay perf callbacks per flagged event, or 30 when switched off.
 */
package com.melleria.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.melleria.SdkTestBase;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.plug.PlugRouter;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.ReportApi;

public class FlyingReportTest extends SdkTestBase {

    private static final String AD_LOG = "{\"status\":\"4\",\"adPlatform\":\"1\",\"adType\":\"1\",\"place\":\"shop\",\"userId\":\"u42\",\"extend\":\"\"}";

    /**
     * This test's requests: the ad plug's own reports go to the same path.
     */
    private static List<?> ours(String path) {
        return SERVER.requests(path).stream().filter(request -> request.body.contains("u42")).collect(Collectors.toList());
    }

    private static Map<?, ?> report(String json) {
        Answers answers = new Answers();
        PlugRouter.getRouter().executeSDKFuncAsync(answers, "FlyingAdLogPlugin", "eventReport", json);
        return GsonUtil.fromJson((String) answers.await(), Map.class);
    }

    @Test
    public void adLogIsSignedAndReachesTheServer() {
        startActivity();
        // Counting before the report lets the test ignore matching requests already on the path.
        int before = ours(ReportApi.FLYING_AD_PATH).size();
        assertEquals("1", report(AD_LOG).get("status"));
        List<?> requests = ours(ReportApi.FLYING_AD_PATH);
        assertEquals(before + 1, requests.size());
        // The account field joins channel 1001 and the user id, giving 1001u42.
        assertTrue(requests.get(before).toString().contains("\"account\":\"1001u42\""));
        // A status given as a JSON number is read as one.
        assertEquals("1", report(AD_LOG.replace("\"4\"", "4")).get("status"));

        // An empty place answers 2. The count stays at before + 2 from the first two reports, so
        // no request was sent for it.
        assertEquals("2", report(AD_LOG.replace("\"shop\"", "\"\"")).get("status"));
        assertEquals(before + 2, ours(ReportApi.FLYING_AD_PATH).size());

        // sdkReport takes the id under sid and returns nothing, so the test waits for its request
        // instead of an answer.
        PlugRouter.getRouter().executeSDKFuncSync("FlyingAdLogPlugin", "sdkReport", AD_LOG.replace("userId", "sid").replace("\"4\"", "4"));
        await(() -> ours(ReportApi.FLYING_AD_PATH).size() == before + 3);
    }

    @Test
    public void failedReportIsRetriedThreeTimesThenFails() throws Exception {
        JsonObject settings = SERVER.settings();
        entity(settings, "flyingAdLogConfig").addProperty("ironsourceUrl", SERVER.url() + "/down");
        useSettings(settings);
        startActivity();
        Map<?, ?> answer = report(AD_LOG);
        assertEquals("2", answer.get("status"));
        // Four requests to /down are the first try plus three retries, made before the answer 2.
        assertEquals(4, ours("/down").size());
    }

    @Test
    public void payPerfCallsBackOncePerFlaggedEvent() {
        startActivity();
        Answers answers = new Answers();
        PlugRouter.getRouter().executeSDKFuncAsync(answers, "FlyingPayPerfPlugin", "check", "u42", "12.5", "USD", "1700000000");
        // 12.5 crosses both the 1 and the 10 thresholds, so two callbacks arrive, the smaller one
        // first.
        await(() -> answers.results.size() == 2);
        Map<?, ?> first = GsonUtil.fromJson((String) answers.results.get(0), Map.class);
        assertEquals("1", first.get("status"));
        assertEquals("Purchase_over_1", first.get("eventKey"));
        assertEquals("12.5", first.get("price"));
        assertEquals("Purchase_over_10", GsonUtil.fromJson((String) answers.results.get(1), Map.class).get("eventKey"));
    }

    @Test
    public void payPerfIsOffUnlessSwitchedOn() throws Exception {
        JsonObject settings = SERVER.settings();
        // A switch value other than on, here 2, makes check answer 30.
        entity(settings, "flyingPayPerfConfig").addProperty("openSwitch", "2");
        useSettings(settings);
        startActivity();
        Answers answers = new Answers();
        PlugRouter.getRouter().executeSDKFuncAsync(answers, "FlyingPayPerfPlugin", "check", "u42", "12.5", "USD", "1700000000");
        assertEquals("30", GsonUtil.fromJson((String) answers.await(), Map.class).get("status"));
    }
}
