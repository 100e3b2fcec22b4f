/*
 * Runs AppActivity under Robolectric with RecordingShadowWebView, which keeps every script the
 * WebView evaluates in SCRIPTS. launch resets the state the app keeps in statics, starts the
 * activity and waits for the WebView before taking its joySdk interface. Tests call that bridge
 * and read the page's answers back from SCRIPTS through message, or the intents it started through
 * started. end clears dialogs and takes the activity through pause, stop and destroy.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebViewClient;

import com.gzsll.jsbridge.WVJBWebView;
import com.ltzm.shining.android.R;
import com.melleria.SdkTestBase;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.overseaui.SdkWebActivity;
import com.melleria.sdk.overseaui.base.DialogStack;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import standin.LoginApi;
import standin.ReportApi;

/**
 * The app as the page sees it: AppActivity started on a first launch, its policy agreed, the page
 * loaded, then the page's bridge calls.
 */
@Config(shadows = RecordingShadowWebView.class)
public class AppActivityTest extends SdkTestBase {

    /**
     * Kept so end and the lifecycle test can drive the activity's pause, stop and restart.
     */
    private ActivityController<AppActivity> mController;
    private AppActivity mActivity;
    private WVJBWebView mWebView;
    /**
     * The object the activity registered with the WebView as joySdk; tests call its methods as the
     * page would.
     */
    private AppActivity.joySdkHelper mJoySdk;

    @Before
    public void launch() throws Exception {
        // The default launch forces no auto login status and agrees to the policy, as on a first
        // launch.
        launch(null);
    }

    /**
     * A launch whose auto login (the launch after a first one) the server answers with the status
     * given, when one is.
     */
    private void launch(String autoLoginStatus) throws Exception {
        // The app's statics outlive a test's application: start as a new process does.
        Field firstLogin = AppActivity.class.getDeclaredField("isFirstLogin");
        firstLogin.setAccessible(true);
        // The field is static, so the instance argument is null.
        firstLogin.set(null, true);
        // Sticky events from an earlier test would otherwise reach the new activity when it
        // registers.
        EventBus.getDefault().removeAllStickyEvents();
        // Drops any status that an earlier test or launch forced on the login server.
        LoginApi.reset();
        if (autoLoginStatus != null) {
            LoginApi.force(LoginApi.CHECK_PATH, autoLoginStatus);
        }
        UserManager.getInstance().setLoginUser(null);
        // Scripts from an earlier activity would otherwise satisfy message lookups.
        RecordingShadowWebView.SCRIPTS.clear();
        mController = Robolectric.buildActivity(AppActivity.class).setup();
        mActivity = mController.get();
        // Launches with a status only follow a default launch in the same test and do not press
        // Agree again.
        if (autoLoginStatus == null) {
            press("Agree");
        }
        // The WebView appears after startup, so its arrival is polled for.
        await(() -> mActivity.findViewById(R.id.webview) != null);
        mWebView = mActivity.findViewById(R.id.webview);
        mJoySdk = (AppActivity.joySdkHelper) shadowOf(mWebView).getJavascriptInterface("joySdk");
    }

    @After
    public void end() {
        // Dialogs left in the stack would otherwise show up in the next test.
        DialogStack.getInstance().clear();
        mController.pause().stop().destroy();
    }

    /**
     * The latest message of that event that the page got through onHandMessage.
     */
    private static JSONObject message(String event) {
        // A one-element array lets the polling lambda hand its find back.
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            // Iterated under the list's lock because scripts can be recorded from bridge threads
            // while the loop runs.
            synchronized (RecordingShadowWebView.SCRIPTS) {
                for (String script : RecordingShadowWebView.SCRIPTS) {
                    if (script.startsWith("javascript:onHandMessage(")) {
                        try {
                            // substring(25, length - 1) strips the 25-character
                            // "javascript:onHandMessage(" prefix and the closing parenthesis,
                            // leaving the argument, a quoted JSON string. Wrapping it as the value
                            // of "m" lets the parser unescape it, and the unescaped text is parsed
                            // again as the message, so
                            // javascript:onHandMessage("{\"event\":\"login\"}") yields
                            // {"event":"login"}.
                            JSONObject message = new JSONObject(new JSONObject("{\"m\":" + script.substring(25, script.length() - 1) + "}").getString("m"));
                            if (event.equals(message.optString("event"))) {
                                // Later matches overwrite earlier ones, so the newest message of
                                // the event is returned.
                                found[0] = message;
                            }
                        } catch (Exception e) {
                            // A script that does not parse fails the test at once instead of being
                            // skipped.
                            throw new AssertionError(e);
                        }
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Makes a bridge call as a device's WebView does: on its own background thread.
     */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        // Joining makes the call finish before the test looks for its effects.
        thread.join();
    }

    private Intent started() {
        // Each call takes the next started intent in order, or null when none is left.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void startUpLogsInAndLoadsTheGamePage() {
        assertEquals("https://game.example/patch/windex.html?channel=joy&appid=shining&shell=0.5.5", shadowOf(mWebView).getLastLoadedUrl());
        // The user agent ends with a suffix naming the device's brand, model and serial.
        assertTrue(mWebView.getSettings().getUserAgentString().endsWith(" BEETLE/1.0 (" + Build.BRAND + " " + Build.MODEL + "; Serial/" + Build.SERIAL + ")"));
        // The first launch logs in as a guest with an empty username.
        assertTrue(sent(LoginApi.GUEST_PATH, "username=&"));
        assertTrue(UserManager.getInstance().isUserLogin());
        assertNull(button("Bind now"));
    }

    @Test
    public void aFailedSilentLoginStillLoadsTheGamePage() throws Exception {
        // The activity from the @Before launch is taken down first, so only one is alive after
        // relaunching.
        end();
        // 19999 is forced as the auto login check's answer, so the silent login fails.
        launch("19999");
        assertEquals("https://game.example/patch/windex.html?channel=joy&appid=shining&shell=0.5.5", shadowOf(mWebView).getLastLoadedUrl());
        assertFalse(UserManager.getInstance().isUserLogin());
    }

    @Test
    public void loginDataThenReLoginSwitchesOrFails() throws Exception {
        String userId = UserManager.getInstance().getLoginUser().getUserId();
        // getLoginData answers with a login message for the logged-in user, code 101.
        mJoySdk.getLoginData();
        JSONObject login = message("login");
        assertEquals(userId, login.getString("userId"));
        assertEquals("101", login.getString("code"));
        assertEquals("shining", login.getString("game"));

        // Called from a background thread as a device's WebView would; with the check answering
        // normally, it reports a switch to the same user.
        onBridgeThread(mJoySdk::reLogin);
        JSONObject switched = message("switch");
        assertEquals("101", switched.getString("code"));
        assertEquals(userId, switched.getString("userId"));

        // A failing check status turns the next reLogin into a loginFail message with code 102.
        LoginApi.force(LoginApi.CHECK_PATH, "19999");
        onBridgeThread(mJoySdk::reLogin);
        assertEquals("102", message("loginFail").getString("code"));
    }

    @Test
    public void bindingTellsThePage() throws Exception {
        // Opens the bind choices; pressing Google binds the current user, and the page gets a bind
        // message naming the channel.
        onBridgeThread(mJoySdk::showBindAccountView);
        press("Google");
        JSONObject bind = message("bind");
        assertEquals(UserManager.getInstance().getLoginUser().getUserId(), bind.getString("userId"));
        assertEquals("google", bind.getString("channelType"));
    }

    @Test
    public void accountPolicyAndServiceScreensOpen() {
        // Each bridge call starts one activity, read back in call order through started.
        mJoySdk.showAccountCenter();
        Intent account = started();
        assertEquals(SdkWebActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("https://sdkos.studio.example/logout/index", account.getStringExtra(SdkWebActivity.EXTRA_URL));
        mJoySdk.showLicense();
        // The license and privacy pages carry the current language, en, in their URL.
        assertEquals("https://agreement.studio.example/agreement?lang=en&environment=sdk", started().getStringExtra(SdkWebActivity.EXTRA_URL));
        mJoySdk.showPrivacy();
        assertEquals("https://agreement.studio.example/privacy?lang=en&environment=sdk", started().getStringExtra(SdkWebActivity.EXTRA_URL));
        // openService opens a mail composer addressed to support rather than a web page.
        mJoySdk.openService();
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@studio.example", mail.getDataString());
    }

    @Test
    public void productInfosAndAnUnpaidPurchase() throws Exception {
        // Ids are separated by semicolons, and the page gets one infos message that maps each id
        // to its price text.
        mJoySdk.getProductInfos("shining.gem.60;shining.gem.330");
        JSONObject infos = message("infos");
        assertEquals("$0.99", infos.getString("shining.gem.60"));
        assertEquals("$4.99", infos.getString("shining.gem.330"));

        // Order requests are counted first so the one made by this pay can be picked out by index.
        int orders = SERVER.requests("/sdk/pay/v2/create_order.do").size();
        // The page's JSON has no money field; the product id is passed on its own.
        mJoySdk.pay("{\"userId\":\"u1\",\"orderId\":\"g-7\",\"roleId\":\"r1\",\"roleName\":\"Hero\"}", "shining.gem.60", "https://game.example/notify");
        assertEquals(0, message("pay").getInt("result"));
        // The created order still carries amount 99, the product's $0.99 in hundredths.
        assertTrue(SERVER.requests("/sdk/pay/v2/create_order.do").get(orders).body.contains("\"amount\":99"));
    }

    @Test
    public void reportsAndAdsReachTheirPlugsAndServers() throws Exception {
        mJoySdk.reportEvent("{\"eventKey\":\"level_up\",\"level\":\"7\"}");
        // A reported event reaches both analytics logs under its event key.
        await(() -> logged("AppsFlyerLib", "level_up") > 0 && logged("FirebaseAnalytics", "level_up") > 0);

        mJoySdk.shuShuReport("open_shop", "{\"shop\":\"gems\"}");
        // The custom report reaches its server path with the event name and the payload's fields.
        await(() -> sent(ReportApi.SHUSHU_PATH, "\"eventName\":\"open_shop\"", "gems"));

        mJoySdk.reportAdLog("{\"status\":4,\"place\":\"shop\",\"userId\":\"u-ad-7\"}");
        // An ad log reaches the ad server with the log's userId sent as sid.
        await(() -> sent(ReportApi.FLYING_AD_PATH, "\"sid\":\"u-ad-7\""));

        mJoySdk.playAd("u-ad-7", "1", "shop");
        assertEquals("0", message("ad").getString("result"));
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        // The back press shows a confirm dialog instead of finishing.
        mActivity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否关闭游戏？", shadowOf(dialog).getMessage().toString());
        // The negative button dismisses the dialog and keeps the game running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !dialog.isShowing());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void otherOriginsAndNonWebLinksOpenOutside() {
        WebViewClient client = shadowOf(mWebView).getWebViewClient();
        // A link to another origin is taken over and opened by an outside activity.
        assertTrue(client.shouldOverrideUrlLoading(mWebView, "https://other.example/news"));
        assertEquals("https://other.example/news", started().getDataString());
        // A non-web scheme is opened through an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(mWebView, "mailto:help@game.example");
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        // A link on the game's own origin starts nothing and loads in the WebView itself.
        client.shouldOverrideUrlLoading(mWebView, "https://game.example/patch/event.html");
        assertNull(started());
        assertEquals("https://game.example/patch/event.html", shadowOf(mWebView).getLastLoadedUrl());
    }

    @Test
    public void backgroundAndForegroundReachThePage() {
        mController.pause().stop();
        // Stopping sends onstop to the page as the last script.
        assertTrue(RecordingShadowWebView.SCRIPTS.get(RecordingShadowWebView.SCRIPTS.size() - 1).contains("\"data\":\"onstop\""));
        mController.restart().start().resume();
        String script = RecordingShadowWebView.SCRIPTS.get(RecordingShadowWebView.SCRIPTS.size() - 1);
        // Coming back sends onresume through the gdOnResult handler.
        assertTrue(script.contains("\"handlerName\":\"gdOnResult\"") && script.contains("\"data\":\"onresume\""));
    }

    @Test
    public void storageDeviceAndScreenCaptureBridges() throws Exception {
        LocalStorage storage = (LocalStorage) shadowOf(mWebView).getJavascriptInterface("beetleStorage");
        storage.setItem("best", "42");
        // setItem writes through: a second LocalStorage on the same files directory reads the
        // value back.
        assertEquals("42", new LocalStorage(mActivity.getFilesDir()).getItem("best"));
        storage.removeItem("best");
        assertNull(storage.getItem("best"));

        Device device = (Device) shadowOf(mWebView).getJavascriptInterface("beetleDevice");
        Application application = (Application) RuntimeEnvironment.getApplication();
        // The device bridge returns the same ids and network state as the Application.
        assertEquals(application.getAndroidId(), device.getAndroidId());
        assertEquals(application.getSerial(), device.getSerial());
        assertEquals(application.getNetwork(), device.getNetwork());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 3 PNG, Base64 encoded below, as the page would send a capture.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Object callback = shadowOf(mWebView).getJavascriptInterface("beetleCallback");
        // The callback's class is not referenced by type, so its method is looked up and invoked
        // by reflection.
        callback.getClass().getMethod("onScreenCaptured", String.class).invoke(callback, Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        Field captured = AppActivity.class.getDeclaredField("m_ScreenCaptureBitmap");
        captured.setAccessible(true);
        // The decoded bitmap lands in the activity's m_ScreenCaptureBitmap field, and a width of 4
        // shows the PNG was decoded.
        assertEquals(4, ((Bitmap) captured.get(mActivity)).getWidth());
    }
}
