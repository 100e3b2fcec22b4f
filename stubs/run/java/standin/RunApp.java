package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.gzsll.jsbridge.WVJBWebView;
import com.ltzm.shining.android.R;
import com.melleria.SdkTestBase;
import com.melleria.config.ConfigService;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.RecordingShadowWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * The run launcher: starts the stand-in server and AppActivity under Robolectric, then performs the
 * calls given in the system property "calls" (separated by ";"): a bridge call such as
 * joySdk.getProductInfos("gold_100;gold_500") with JSON arguments, or press("text") to press that
 * button of the dialog on top. Each bridge call runs on a background thread, as on a device, and
 * the launcher waits for it. After each step it prints what the page received, the URL loaded,
 * the dialogs and toasts shown, the intents started and the requests the server got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class RunApp {

    private static final StandInServer SERVER = start();

    private AppActivity mActivity;
    private int mScripts;
    private int mRequests;
    private int mDialogs;
    private int mToasts;
    private String mUrl;

    private static StandInServer start() {
        try {
            return StandInServer.shared();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void run() throws Exception {
        System.out.println("stand-in server: " + SERVER.url());
        // The host made the application before this launcher started the server: read the settings again.
        ConfigService.getService().init(RuntimeEnvironment.getApplication());
        mActivity = Robolectric.buildActivity(AppActivity.class).setup().get();
        settle();
        for (String call : split(System.getProperty("calls", ""))) {
            System.out.println("> " + call);
            perform(call.trim());
            settle();
        }
    }

    private void perform(String call) throws Exception {
        int open = call.indexOf('(');
        String target = call.substring(0, open);
        JSONArray args = new JSONArray("[" + call.substring(open + 1, call.lastIndexOf(')')) + "]");
        if (target.equals("press")) {
            press(args.getString(0));
            return;
        }
        String[] parts = target.split("\\.");
        WVJBWebView webView = mActivity.findViewById(R.id.webview);
        Object bridge = webView == null ? null : shadowOf(webView).getJavascriptInterface(parts[0]);
        if (bridge == null) {
            System.out.println("  the page has no " + parts[0] + " (not loaded)");
            return;
        }
        // Any public method with this name and argument count is called here, without any check
        // for @JavascriptInterface. A WebView on Android 4.2 (API 17) and later exposes only the
        // methods that carry that annotation. If overloads share the count, the first one in
        // getMethods() order is taken.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(parts[1]) && method.getParameterCount() == args.length()) {
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = String.valueOf(args.get(i));
                }
                method.setAccessible(true);
                // A device's WebView makes bridge calls on its own background thread.
                FutureTask<Object> bridgeCall = new FutureTask<>(() -> method.invoke(bridge, values));
                // Each bridge call gets a new thread here. Android runs all of one WebView's
                // interface calls on a single private background thread, so per-thread state does
                // not carry from one call to the next in this launcher.
                new Thread(bridgeCall).start();
                Object returned = bridgeCall.get();
                if (method.getReturnType() != void.class) {
                    System.out.println("  returned: " + returned);
                }
                return;
            }
        }
        System.out.println("  no such bridge call");
    }

    private static void press(String text) {
        Button button = SdkTestBase.button(text);
        if (button == null) {
            System.out.println("  no shown dialog has " + text);
        } else {
            button.performClick();
        }
    }

    /**
     * Runs the main thread until the server has had no request for a second, then prints.
     */
    private void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        int requests = SERVER.requests.size();
        while (System.currentTimeMillis() - quietSince < 1000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            if (SERVER.requests.size() != requests) {
                requests = SERVER.requests.size();
                quietSince = System.currentTimeMillis();
            }
        }
        report();
    }

    private void report() {
        for (; mRequests < SERVER.requests.size(); mRequests++) {
            String request = SERVER.requests.get(mRequests).toString();
            System.out.println("  server got: " + (request.length() > 200 ? request.substring(0, 200) + "..." : request));
        }
        List<String> scripts = RecordingShadowWebView.SCRIPTS;
        for (; mScripts < scripts.size(); mScripts++) {
            String script = scripts.get(mScripts);
            if (script.startsWith("javascript:onHandMessage(")) {
                JsonElement message = JsonParser.parseString(script.substring(25, script.length() - 1));
                System.out.println("  page got: onHandMessage(" + message.getAsString() + ")");
            } else {
                System.out.println("  page ran: " + script);
            }
        }
        WVJBWebView webView = mActivity.findViewById(R.id.webview);
        String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        if (url != null && !url.equals(mUrl)) {
            mUrl = url;
            System.out.println("  page loaded: " + url + "\n  user agent: " + webView.getSettings().getUserAgentString());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; mDialogs < dialogs.size(); mDialogs++) {
            System.out.println("  dialog shown: " + texts(dialogs.get(mDialogs)));
        }
        for (; mToasts < ShadowToast.shownToastCount(); mToasts++) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("  intent started: " + intent.getAction() + " " + intent.getComponent() + " " + intent.getData()
                    + " " + intent.getExtras());
        }
    }

    private static String texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        if (dialog instanceof AlertDialog) {
            texts.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        collect(dialog.getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Splits the calls at the ";" that stand outside quotes and brackets.
     */
    private static List<String> split(String calls) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < calls.length(); i++) {
            char c = calls.charAt(i);
            if (c == '\\' && quoted) {
                part.append(c).append(calls.charAt(++i));
                continue;
            }
            quoted ^= c == '"';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ';' && depth == 0 && !quoted) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        if (part.toString().trim().length() > 0) {
            parts.add(part.toString());
        }
        return parts;
    }
}
