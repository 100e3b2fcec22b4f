/*
 * Checks that game, SDK and key events reach the analytics plugs, either through the router's
 * reportEvent function or as JSON lines logged under the DATA-REPORT, SDK-REPORT and FLYING-REPORT
 * tags. Each test counts the lines the AppsFlyer and Firebase libraries log for an event, or looks
 * for a request on the ShuShu report path with the expected event name and source.
 */
package com.melleria.overseas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melleria.SdkTestBase;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.PlugRouter;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import standin.ReportApi;

public class DataReportExporterTest extends SdkTestBase {

    /**
     * Logs the event as one JSON object of plugName, eventKey and eventValue under the given tag;
     * the tests expect such a line to reach the named plug.
     */
    private static void record(String tag, String plugName, String eventKey, String eventValue) {
        Map<String, String> event = new HashMap<>();
        event.put("plugName", plugName);
        event.put("eventKey", eventKey);
        event.put("eventValue", eventValue);
        MLog.d(tag, GsonUtil.toJson(event));
    }

    /**
     * As the page's reportEvent calls it.
     */
    private static void reportEvent(String plugName, String eventKey, String eventValue) {
        // The Answers is never awaited, so the tests check the plugs' effects, not the reply.
        PlugRouter.getRouter().executeSDKFuncAsync(new Answers(), "reportEvent", plugName, eventKey, eventValue);
    }

    @Test
    public void gameEventsReachTheirPlugsOrAll() {
        reportEvent("AppsflyerLogPlugin", "level_up", "{\"level\":\"3\"}");
        reportEvent("FirebasePlugin", "level_up", "{\"level\":\"3\"}");
        assertEquals(1, logged("AppsFlyerLib", "logEvent level_up {level=3}"));
        assertEquals(1, logged("FirebaseAnalytics", "logEvent level_up"));
        // The plug name "all" sends the event to both plugs, so each library logs it once.
        reportEvent("all", "tutorial", "{\"step\":\"1\"}");
        assertEquals(1, logged("AppsFlyerLib", "logEvent tutorial"));
        assertEquals(1, logged("FirebaseAnalytics", "logEvent tutorial"));
    }

    @Test
    public void payEventReportsTheOptimisedKeyAndPrice() {
        startActivity();
        record("DATA-REPORT", "AppsflyerLogPlugin", "purchase", "{\"type\":\"5\",\"price\":\"1250\",\"currency\":\"USD\",\"userId\":\"u42\"}");
        // A price of 1250 gives two renamed events; the trailing space in the second text keeps it
        // from also matching Purchase_over_10.
        await(() -> logged("AppsFlyerLib", "logEvent Purchase_over_10") == 1);
        await(() -> logged("AppsFlyerLib", "logEvent Purchase_over_1 ") == 1);
        // Both renamed events log price 1250 first among their values, plus ltOriginalPrice 1250,
        // and the purchase key itself is never logged.
        assertEquals(2, logged("AppsFlyerLib", "{price=1250,"));
        assertEquals(2, logged("AppsFlyerLib", "ltOriginalPrice=1250"));
        assertEquals(0, logged("AppsFlyerLib", "logEvent purchase"));
    }

    @Test
    public void sdkAndFlyingEventsReachTheirPlugs() {
        record("SDK-REPORT", "ShushuReportPlugin", "sdk_step", "{\"step\":\"2\"}");
        record("SDK-REPORT", "FirebasePlugin", "sdk_step", "{\"step\":\"2\"}");
        record("FLYING-REPORT", "AppsflyerLogPlugin", "key_event", "{\"step\":\"3\"}");
        assertEquals(1, logged("FirebaseAnalytics", "logEvent sdk_step"));
        assertEquals(1, logged("AppsFlyerLib", "logEvent key_event"));
        // The ShuShu request is awaited rather than checked at once; its body must name the event
        // and mark the source as sdk.
        await(() -> sent(ReportApi.SHUSHU_PATH, "\"eventName\":\"sdk_step\"", "\"source\":\"sdk\""));
    }

    @Test
    public void gameReportReachesShuShu() {
        Answers answers = new Answers();
        // Here the router gets the plug name and then its function; the answer must carry status
        // "1", and the request must have source game and the event data.
        PlugRouter.getRouter().executeSDKFuncAsync(answers, "ShushuReportPlugin", "gameReport", "open_shop", "{\"shop\":\"gems\"}");
        assertTrue(answers.await().toString().contains("\"status\":\"1\""));
        assertTrue(sent(ReportApi.SHUSHU_PATH, "\"eventName\":\"open_shop\"", "\"source\":\"game\"", "gems"));
    }
}
