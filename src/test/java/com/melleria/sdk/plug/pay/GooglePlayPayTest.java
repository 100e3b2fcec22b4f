/*
 * Drives the SDK's "pay" and "getProductByIds" calls against a scripted Play billing store and a
 * test HTTP server. Each test checks three things: the answers the game gets, the order and notify
 * requests the server sees, and the order files left on disk. Every test runs logged in as u1001
 * from logIn and picks its store through BillingClient.testStore: null gives the default store,
 * whose purchases end unpaid, and PaidStore completes them. Tests that swap a server handler with
 * SERVER.on put the default handlers back with PayApi.register in a finally block, so later tests
 * get the usual answers.
 */
package com.melleria.sdk.plug.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.melleria.MelleRiaSdk;
import com.melleria.SdkTestBase;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.GlobalNotifyBean;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.plug.pay.manager.LostOrderManager;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.eventbus.MBus;
import com.mtl.framework.eventbus.Subscribe;
import com.mtl.framework.kv.MKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.PayApi;

public class GooglePlayPayTest extends SdkTestBase {

    /**
     * Started before each test; its files directory holds the saved order files that orderFile
     * points at.
     */
    private Activity mActivity;

    @Before
    public void logIn() {
        mActivity = startActivity();
        UserBean user = new UserBean();
        user.setUserId("u1001");
        user.setToken("token-u1001");
        // The pay parameters and the order file path both use this user id, which ties orderFile
        // to the orders these tests create.
        UserManager.getInstance().setLoginUser(user);
    }

    @After
    public void unpaid() {
        // Clearing the override makes the next test start from the default store; a PaidStore left
        // here would turn its unpaid cases into paid ones.
        BillingClient.testStore = null;
        UserManager.getInstance().setLoginUser(null);
    }

    /**
     * The game's pay call as AppActivity makes it (money in hundredths of the price).
     */
    private static Answers pay(String productId, long money) {
        // Every field the pay call reads is filled here; refusedOrdersFailWithTheServerStatus
        // sends a bare map instead to reach the missing-user failure.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", "u1001");
        params.put("zoneId", 1);
        params.put("money", money);
        params.put("currency", "USD");
        params.put("notifyUri", "https://game.example/notify");
        // The game order id is built from the product id so a result's gameOrder, e.g.
        // "g-shining.gem.60", can be matched to the pay that made it.
        params.put("orderId", "g-" + productId);
        params.put("roleId", "r7");
        params.put("roleName", "Hero");
        params.put("productId", productId);
        params.put("productName", productId);
        params.put("extInfo", "");
        Answers answers = new Answers();
        // The call is asynchronous: results and errors land in answers later, so callers wait
        // through await or the result helper.
        MelleRiaSdk.getService().executeSDKFuncAsync(answers, "pay", GsonUtil.toJson(params));
        return answers;
    }

    /**
     * Waits on answers and parses the JSON text; parsing into a plain Map turns every JSON number
     * into a Double, which is why numeric fields are compared with values such as 990000.0.
     */
    private static Map<?, ?> result(Answers answers) {
        return GsonUtil.fromJson((String) answers.await(), Map.class);
    }

    private File orderFile(String productId) {
        // The saved order of one product for user u1001 sits at this path under the activity's
        // files directory; its presence shows an order still waiting for the server.
        return new File(mActivity.getFilesDir(), "ltSeaOrder/shining/1001/u1001/" + productId + ".json");
    }

    @Test
    public void productDetailsOfKnownIdsAndErrorOnBadJson() {
        Answers answers = new Answers();
        // The middle id is not a known product, so only two details come back, in the order they
        // were asked for.
        MelleRiaSdk.getService().executeSDKFuncAsync(answers, "getProductByIds", "[\"shining.gem.60\",\"shining.none\",\"shining.gem.330\"]");
        Map<?, ?> result = result(answers);
        assertEquals("1", result.get("status"));
        List<?> products = (List<?>) result.get("data");
        assertEquals(2, products.size());
        Map<?, ?> gems = (Map<?, ?>) products.get(0);
        assertEquals("shining.gem.60", gems.get("productId"));
        assertEquals("$0.99", gems.get("price"));
        // 990000 micros is the $0.99 price times a million, read back as a Double.
        assertEquals(990000.0, gems.get("price_amount_micros"));
        assertEquals("USD", gems.get("price_currency_code"));
        assertEquals("shining.gem.330", ((Map<?, ?>) products.get(1)).get("productId"));

        Answers bad = new Answers();
        // A bare id instead of a JSON array cannot be parsed, so the call ends in one error.
        MelleRiaSdk.getService().executeSDKFuncAsync(bad, "getProductByIds", "shining.gem.60");
        bad.await();
        assertEquals(1, bad.errors.size());
    }

    @Test
    public void billingThatCannotConnectFailsProductsAndPay() {
        // This store never finishes a purchase and answers every connection attempt with code 3,
        // so billing never connects.
        BillingClient.testStore = new BillingClient.Store() {
            @Override
            public void launch(Activity activity, BillingFlowParams params, PurchasesUpdatedListener listener) {
            }

            @Override
            public int setup() {
                return 3;
            }
        };
        Answers products = new Answers();
        MelleRiaSdk.getService().executeSDKFuncAsync(products, "getProductByIds", "[\"shining.gem.60\"]");
        Map<?, ?> result = result(products);
        // The failed setup gives status "2", with the setup code echoed in the message as
        // code:[3].
        assertEquals("2", result.get("status"));
        assertTrue((String) result.get("message"), ((String) result.get("message")).contains("code:[3]"));
        // Counting order requests before and after shows that pay fails before any order reaches
        // the server.
        int orders = SERVER.requests(PayApi.ORDER_PATH).size();
        assertEquals("Payment failed(-105)", result(pay("shining.gem.60", 99)).get("message"));
        assertEquals(orders, SERVER.requests(PayApi.ORDER_PATH).size());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndASecondPayWithinTwoSecondsIsDropped() {
        // A baseline count, since the server's request log is shared with earlier tests.
        int orders = SERVER.requests(PayApi.ORDER_PATH).size();
        Answers answers = pay("shining.gem.60", 99);
        // Made at once after the first pay, inside its two-second window.
        Answers second = pay("shining.gem.330", 499);
        Map<?, ?> result = result(answers);
        assertEquals("2", result.get("status"));
        assertTrue((String) result.get("message"), ((String) result.get("message")).contains(":1,"));
        assertFalse(((String) ((Map<?, ?>) result.get("data")).get("leitingNo")).isEmpty());
        // Exactly one order was created, for the first pay only.
        assertEquals(orders + 1, SERVER.requests(PayApi.ORDER_PATH).size());
        // By the time the first result has arrived, the second pay still has neither a result nor
        // an error.
        assertTrue(second.results.isEmpty() && second.errors.isEmpty());
        // The order directory was made for the pay, but the cancelled purchase leaves no file in
        // it.
        assertTrue(orderFile("shining.gem.60").getParentFile().isDirectory());
        assertFalse(orderFile("shining.gem.60").exists());
    }

    @Test
    public void paidPurchaseIsConsumedAndTakenByTheServer() {
        // PaidStore completes the purchase, so the flow goes on to consume it and notify the
        // server.
        BillingClient.testStore = new PaidStore();
        int notices = SERVER.requests(PayApi.NOTIFY_PATH).size();
        Map<?, ?> result = result(pay("shining.gem.60", 99));
        assertEquals("1", result.get("status"));
        Map<?, ?> data = (Map<?, ?>) result.get("data");
        assertFalse(((String) data.get("leitingNo")).isEmpty());
        // Money comes back as the string "99", the value given to pay.
        assertEquals("99", data.get("money"));
        assertEquals("USD", data.get("currency"));
        assertEquals("g-shining.gem.60", data.get("gameOrder"));
        assertEquals(notices + 1, SERVER.requests(PayApi.NOTIFY_PATH).size());
        // The notice carries the server order number as developerPayload, which links the Play
        // purchase to the order the server created.
        assertEquals(data.get("leitingNo"), SERVER.requests(PayApi.NOTIFY_PATH).get(notices).field("developerPayload"));
        // Once the server accepts the notice, the saved order file is deleted.
        assertFalse(orderFile("shining.gem.60").exists());
    }

    @Test
    public void paidOrderIsToldAsItselfWhenTheNextIsPreparedBeforeTheServerTakesIt() throws Exception {
        BillingClient.testStore = new PaidStore();
        // The notify handler counts each notice and holds its answer until release is counted
        // down, for at most three seconds, so the first order stays unconfirmed while the second
        // pay starts.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger notices = new AtomicInteger();
        try {
            SERVER.on(PayApi.NOTIFY_PATH, request -> {
                notices.incrementAndGet();
                try {
                    release.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return Map.of("status", "1");
            });
            pay("shining.gem.60", 99);
            // Waits until the server is holding the first notice.
            await(() -> notices.get() == 1);
            // Two seconds on, the next pay is taken while the server holds the first's notice;
            // the game's callback is the last pay's, so it hears both results.
            Thread.sleep(2100);
            Answers answers = pay("shining.gem.330", 499);
            release.countDown();
            // Both results arrive on the second pay's answers: the first order's and the second's.
            await(() -> answers.results.size() == 2);
            // The first result must carry the first order's own data, gameOrder g-shining.gem.60
            // and money 99, not the data of the order prepared after it.
            Map<?, ?> first = (Map<?, ?>) GsonUtil.fromJson((String) answers.results.get(0), Map.class).get("data");
            assertEquals("g-shining.gem.60", first.get("gameOrder"));
            assertEquals("99", first.get("money"));
        } finally {
            // Restores the default handlers so the blocking notify handler does not reach later
            // tests.
            PayApi.register(SERVER);
        }
    }

    @Test
    public void refusedOrdersFailWithTheServerStatus() {
        int orders = SERVER.requests(PayApi.ORDER_PATH).size();
        Answers noUser = new Answers();
        // Without userId and the other fields, the pay fails locally and no order request is sent.
        MelleRiaSdk.getService().executeSDKFuncAsync(noUser, "pay", "{\"productId\":\"shining.gem.60\",\"money\":99}");
        assertEquals("Payment failed(-101)", result(noUser).get("message"));
        assertEquals(orders, SERVER.requests(PayApi.ORDER_PATH).size());
        // The default server answers money 100 with status 20001, which the game gets as its
        // status, with both codes in the message.
        Map<?, ?> refused = result(pay("shining.gem.60", 100));
        assertEquals("20001", refused.get("status"));
        assertEquals("XXX failed: the order is invalid(20001)[-213]", refused.get("message"));
        try {
            // Japan's age rules: without JapanCompliancePolicyPlugin both end in failure.
            for (String status : new String[]{"20037", "20038"}) {
                // Each pass answers the order with one status and echoes the request's sid back in
                // data.
                SERVER.on(PayApi.ORDER_PATH, request -> Map.of("status", status, "data", Map.of("sid", request.field("sid"))));
                Map<?, ?> result = result(pay("shining.gem.60", 99));
                // Both statuses end as status -4; the bracketed code in the message tells them
                // apart, [-212] for 20037 and [-210] for 20038.
                assertEquals("-4", result.get("status"));
                assertTrue(((String) result.get("message")).contains(status.equals("20037") ? "[-212]" : "[-210]"));
            }
        } finally {
            PayApi.register(SERVER);
        }
    }

    @Test
    public void savedOrderIsResentOnTheNextPayAndDeletedWhenTaken() {
        BillingClient.testStore = new PaidStore();
        AtomicInteger busy = new AtomicInteger();
        try {
            // Every notice is answered with a failing status, so the pay's notice fails and the
            // order stays saved for resending.
            SERVER.on(PayApi.NOTIFY_PATH, request -> {
                busy.incrementAndGet();
                return Map.of("status", "30001", "message", "busy, try later");
            });
            assertEquals("30001", result(pay("shining.gem.60", 99)).get("status"));
            // The pay's notice, then the resends that its failure queued.
            await(() -> busy.get() == 1 + LostOrderManager.DEFAULT_FAIL_TIMES);
        } finally {
            // The defaults are restored before the next pay, so the resend of the saved order is
            // accepted.
            PayApi.register(SERVER);
        }
        // After every retry has failed, the order file is still on disk.
        assertTrue(orderFile("shining.gem.60").exists());
        // Back on the default store, the next purchase goes unpaid, yet the pay still sets off a
        // resend of the saved order.
        BillingClient.testStore = null;
        int notices = SERVER.requests(PayApi.NOTIFY_PATH).size();
        assertEquals("2", result(pay("shining.gem.330", 499)).get("status"));
        // The resend is a single notice whose data names the saved product, and its acceptance
        // deletes the file.
        await(() -> !orderFile("shining.gem.60").exists());
        assertEquals(notices + 1, SERVER.requests(PayApi.NOTIFY_PATH).size());
        assertTrue(SERVER.requests(PayApi.NOTIFY_PATH).get(notices).field("data").contains("shining.gem.60"));
    }

    @Test
    public void payGoesOnWithMoreSavedOrdersThanTheResendQueueHolds() throws Exception {
        // orderFile("x") is used only for its parent, the order directory, which has to exist
        // before the files are written.
        orderFile("x").getParentFile().mkdirs();
        // Writes 51 saved orders, indices 0 to 50, each with its own product id and server order
        // number.
        for (int i = 0; i <= 50; i++) {
            Files.write(orderFile("shining.old" + i).toPath(), ("{\"productId\":\"shining.old" + i + "\",\"leitingNo\":\"L" + i + "\"}").getBytes());
        }
        Answers[] answers = new Answers[1];
        // Pay runs on a daemon thread so that a blocked pay makes the join time out and fail the
        // test instead of hanging the run.
        Thread payer = new Thread(() -> answers[0] = pay("shining.gem.60", 99));
        payer.setDaemon(true);
        payer.start();
        payer.join(10000);
        // The thread must have finished within ten seconds, so pay returned with 51 saved orders
        // waiting.
        assertFalse(payer.isAlive());
        assertEquals("2", result(answers[0]).get("status"));
        // The resend finds no purchase of these products and deletes their files.
        await(() -> orderFile("x").getParentFile().list().length < 2);
    }

    /**
     * Looks for views with the given text in the newest dialog and requires exactly one match, so
     * the click cannot land on the wrong button.
     */
    private static void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
    }

    @Test
    public void noAnswerFromPlayShowsTheNoResponseDialog() {
        // Launching the purchase does nothing, so Play never reports back.
        BillingClient.testStore = (activity, params, listener) -> {
        };
        // Clears dialogs left over from earlier tests so the one under test is the newest.
        DialogStack.getInstance().clear();
        Answers answers = pay("shining.gem.60", 99);
        // The saved order file shows the purchase has been started.
        await(() -> orderFile("shining.gem.60").exists());
        // Ninety seconds of main-looper time with no answer bring up the no-response dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // Retry closes the dialog, and fifteen more seconds still leave the game without a result.
        click("Retry");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(answers.results.isEmpty());
        // Finished, clicked in the newest dialog, ends the pay with status 2 and the message
        // "Payment finished".
        click("Finished");
        Map<?, ?> result = result(answers);
        assertEquals("2", result.get("status"));
        assertEquals("Payment finished", result.get("message"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Collects each GlobalNotifyBean posted on MBus as JSON, so a test can read the notices after
     * they arrive.
     */
    public static class Notices {
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void on(GlobalNotifyBean notice) {
            seen.add(GsonUtil.toJson(notice));
        }
    }

    @Test
    public void outOfAppRewardPurchaseIsKeptAndAnnounced() {
        BillingClient.testStore = new PaidStore();
        Notices notices = new Notices();
        // Registered only around this pay and unregistered in finally, so later tests collect
        // nothing.
        MBus.getDefault().register(notices);
        try {
            pay("shining.pass.rew", 999);
            await(() -> !notices.seen.isEmpty());
        } finally {
            MBus.getDefault().unregister(notices);
        }
        Map<?, ?> notice = GsonUtil.fromJson(notices.seen.get(0), Map.class);
        assertEquals("outAppPayNotify", notice.get("cType"));
        // The notice's data is itself a JSON string, so it is parsed a second time.
        Map<?, ?> data = GsonUtil.fromJson((String) notice.get("data"), Map.class);
        assertEquals("shining.pass.rew", data.get("productId"));
        assertTrue(((String) data.get("gpOrderId")).startsWith("GPA."));
        // The purchase is also kept in the default MKV store, under a key built from the product
        // id.
        assertFalse(MKV.defaultMKV().getString("google_outapp_order_shining.pass.rew", "").isEmpty());
    }
}
