/*
 * Tests the policy plugin. showDialog() opens the after-login policy dialog for a user id, and
 * page() opens a policy page and returns its web URL. Agreeing sends an agreement event to ShuShu
 * and tags the user in the policy store. Failed sends are queued under fail_report_data, and
 * reportFailSeaPolicy resends the queue, keeping it until every entry succeeds. Refusing reports
 * before the game is left. Pages use online addresses, or bundled asset files when the local
 * switch is on.
 */
package com.melleria.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.melleria.SdkTestBase;
import com.melleria.base.utils.KVUtil;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.overseaui.SdkWebActivity;
import com.melleria.sdk.plug.utils.ReportPolicyUtil;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
import com.mtl.framework.kv.MKV;
import com.mtl.framework.plug.PlugRouter;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ReportApi;

public class PolicyPluginTest extends SdkTestBase {

    /**
     * A game activity that stops the refusal before it leaves the game: finish() comes before
     * System.exit(0) there.
     */
    public static class NoExitActivity extends Activity {
        @Override
        public void finish() {
            // Throwing here turns leaving the game into an exception inside the test's wait,
            // instead of ending the process.
            throw new IllegalStateException("left the game");
        }
    }

    private static MKV tags() {
        return KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file");
    }

    private static String queue() {
        return tags().getString("fail_report_data", "");
    }

    private static Answers showDialog(Activity activity, String userId) {
        UserBean user = new UserBean();
        user.setUserId(userId);
        Answers answers = new Answers();
        PlugRouter.getRouter().executeSDKFuncAsync(answers, "PolicyPlugin", "showDialog", activity, user, "DIALOG_TYPE_AFTER_LOGIN");
        return answers;
    }

    private static String page(Activity activity, String function) {
        PlugRouter.getRouter().executeSDKFuncSync("PolicyPlugin", function);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SdkWebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(SdkWebActivity.EXTRA_URL);
    }

    @Test
    public void agreementReachesShuShuAndIsKept() {
        Answers answers = showDialog(startActivity(), "policy-agree");
        press("Agree");
        assertEquals("DIALOG_TYPE_AFTER_LOGIN", answers.await());
        // The per-user tag shows the agreement was handled. Then the event must be on the ShuShu
        // path and the failed queue empty.
        await(() -> tags().getBoolean("policyReport_policy-agree"));
        assertTrue(sent(ReportApi.SHUSHU_PATH, "\"name\":\"同意相关政策\"", "policy-agree"));
        assertEquals("", queue());
    }

    @Test
    public void failedAgreementsAreResentUntilAllSucceed() throws Exception {
        // With this handler both agreement reports end up in the failed queue.
        SERVER.on("/policy", request -> null);
        JsonObject settings = SERVER.settings();
        entity(settings, "shushuConfig").addProperty("url", SERVER.url() + "/policy");
        useSettings(settings);
        Activity activity = startActivity();
        showDialog(activity, "policy-first");
        press("Agree");
        showDialog(activity, "policy-second");
        press("Agree");
        await(() -> queue().contains("policy-first") && queue().contains("policy-second"));
        // The user tag is set even though the report failed, so the tag alone does not mean ShuShu
        // got it.
        assertTrue(tags().getBoolean("policyReport_policy-second"));

        // Now only the second user's report fails, and both entries stay queued: one failure keeps
        // the whole queue.
        SERVER.on("/policy", request -> request.body.contains("policy-second") ? null : ReportApi.shushuAnswer(request));
        ReportPolicyUtil.getInstance().reportFailSeaPolicy(ReportPolicyUtil.TYPE_AGREE);
        // Three "not reported" logs in all mean the resend of policy-second has failed too.
        await(() -> logged("MLog", "sdk_click not reported") == 3);
        assertTrue(queue().contains("policy-first") && queue().contains("policy-second"));

        SERVER.on("/policy", ReportApi::shushuAnswer);
        ReportPolicyUtil.getInstance().reportFailSeaPolicy(ReportPolicyUtil.TYPE_AGREE);
        // With every report answered, the resend empties the queue.
        await(() -> queue().isEmpty());
    }

    @Test
    public void refusalReachesShuShuBeforeLeaving() {
        Activity activity = Robolectric.buildActivity(NoExitActivity.class).setup().get();
        showDialog(activity, "policy-refuse");
        press("Disagree and exit");
        // The wait rethrows the exception raised in finish(), and the refusal report is already on
        // the ShuShu path by then.
        assertEquals("left the game", assertThrows(IllegalStateException.class, () -> await(() -> false)).getMessage());
        assertTrue(sent(ReportApi.SHUSHU_PATH, "\"name\":\"不同意相关政策\"", "policy-refuse"));
    }

    @Test
    public void pagesOpenOnlineOrLocalAddresses() throws Exception {
        Activity activity = startActivity();
        assertEquals("https://agreement.studio.example/agreement?lang=en&environment=sdk", page(activity, "showLicense"));

        JsonObject settings = SERVER.settings();
        // With an agent id, the privacy URL gets it as a path segment, giving 42/privacy.
        entity(settings, "agentConfig").addProperty("agentId", "42");
        useSettings(settings);
        assertEquals("https://agreement.studio.example/42/privacy?lang=en&environment=sdk", page(activity, "showPrivacy"));

        // The local switch turns the page into a bundled asset path inside a language folder.
        entity(settings, "privacyConfig").addProperty("showLocalSwitch", "1");
        useSettings(settings);
        assertEquals("file:///android_asset/html/localProtocols/en/privacy.html", page(activity, "showPrivacy"));
        // After switching to fr, the license still comes from the en folder. Opening the asset
        // shows that file is present in the assets.
        LocalizationLanguageUtil.getInstance().switchLanguage(activity, "fr", null);
        assertEquals("file:///android_asset/html/localProtocols/en/agreement.html", page(activity, "showLicense"));
        activity.getAssets().open("html/localProtocols/en/agreement.html").close();
    }
}
