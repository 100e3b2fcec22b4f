/*
 * Drives the account login flow end to end against the test server. Each test calls login(),
 * presses buttons on the dialogs it shows, and reads the JSON answer the game gets. LoginApi.force
 * makes the server answer chosen codes on a path, and SERVER.requests counts what reached each
 * path, so both the answer and the traffic are checked. The cases are: first guest login with the
 * birth-year picker and its kept failed report, auto login on the next launch, fallback when auto
 * login is refused, the account-deletion page, and refused or unreadable answers.
 */
package com.melleria.sdk.base.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.overseaui.SdkWebActivity;
import com.melleria.sdk.utils.AddBirthReportUtils;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
import com.mtl.framework.plug.PlugRouter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.Map;

import standin.LoginApi;

public class LoginTest extends AccountTestBase {

    @Test
    public void firstLaunchLogsInAsNewGuestAndNextLaunchLogsInAutomatically() throws Exception {
        JsonObject settings = SERVER.settings();
        entity(settings, "birthyearConfig").addProperty("language", LocalizationLanguageUtil.getInstance().getCurrentLanguage());
        useSettings(settings);
        // One forced "0" for each of the four attempts on the birth path, so the report sent again
        // on the next login gets a normal answer and is cleared.
        LoginApi.force(LoginApi.BIRTH_PATH, "0", "0", "0", "0");
        Answers answers = login();
        press("Agree");
        await(() -> button("Confirm") != null);
        ((NumberPicker) ((ViewGroup) button("Confirm").getParent()).getChildAt(3)).setValue(2001);
        press("Confirm");
        Map<?, ?> user = json(answers.await());
        assertEquals("1", user.get("status"));
        assertEquals("1", user.get("isGuest"));
        assertEquals("shining", user.get("game"));
        assertEquals("1001", user.get("channelNo"));
        // The guest password stays only on the device: it is absent from the answer but matches
        // the server account in the saved local user.
        assertFalse(user.containsKey("userpwd"));
        String userId = (String) user.get("userId");
        Map<String, String> account = LoginApi.ACCOUNTS.get(userId);
        assertEquals(account.get("token"), user.get("token"));
        assertEquals(account.get("userpwd"), UserManager.getInstance().loadLocalUser().getUserpwd());
        assertEquals("Welcome, Guest", ShadowToast.getTextOfLatestToast());
        // With the default settings no bind prompt follows the guest login; the next test turns
        // silent login off to get one.
        assertNull(button("Bind now"));

        // The birth year report failed four times (first try and three retries) and is kept.
        await(() -> AddBirthReportUtils.getInstance().getFailData(activity) != null);
        assertEquals(4, SERVER.requests(LoginApi.BIRTH_PATH).size());
        assertTrue(AddBirthReportUtils.getInstance().getFailData(activity).get(0).contains("\"birth\":\"2001\""));

        // The second login must find the agreement already reported. It then makes exactly one
        // check request and shows no dialog, as the counts before and after show.
        await(() -> UserManager.getInstance().isSeaPolicyAgreementReport(userId));
        int checks = SERVER.requests(LoginApi.CHECK_PATH).size();
        Map<?, ?> again = json(login().await());
        assertEquals(checks + 1, SERVER.requests(LoginApi.CHECK_PATH).size());
        assertEquals("1", again.get("status"));
        assertEquals(userId, again.get("userId"));
        // The next login sends the kept report again, and it is no longer kept.
        await(() -> SERVER.requests(LoginApi.BIRTH_PATH).size() == 5);
        assertEquals("2001", SERVER.requests(LoginApi.BIRTH_PATH).get(4).field("birth"));
        assertNull(AddBirthReportUtils.getInstance().getFailData(activity));
    }

    @Test
    public void withoutSilentLoginTheGuestIsAskedToBind() {
        PlugRouter.getRouter().executeSDKFuncSync("switchSilentLogin", "0");
        Answers answers = login();
        press("Agree");
        press("Later");
        assertEquals("1", json(answers.await()).get("isGuest"));
    }

    @Test
    public void refusedAutoLoginFallsBackToGuestLogin() {
        String userId = (String) loginAgreeing().get("userId");
        // 20024: the kept guest account logs in again.
        UserBean stale = UserManager.getInstance().getAutoLoginUser();
        stale.setToken("stale");
        UserManager.getInstance().saveNewUser(stale);
        assertEquals(userId, json(login().await()).get("userId"));
        // 10001: the server no longer knows the account; it is cleared and a new guest made.
        LoginApi.ACCOUNTS.remove(userId);
        Map<?, ?> fresh = loginAgreeing();
        assertNotEquals(userId, fresh.get("userId"));
        assertEquals(fresh.get("userId"), UserManager.getInstance().loadLocalUser().getUserId());
    }

    @Test
    public void accountBeingDeletedOpensTheCancelPageAndLogsInAgainWhenItCloses() {
        String userId = (String) loginAgreeing().get("userId");
        // 11000 on the check path makes login show the deletion dialog instead of answering the
        // game.
        LoginApi.force(LoginApi.CHECK_PATH, "11000");
        Answers answers = login();
        press("Cancel deletion");
        // The cancel page gets the login access in its URL. While that page is open the game has
        // no answer yet.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertTrue(page.getStringExtra(SdkWebActivity.EXTRA_URL).startsWith("https://loginwebos.studio.example?loginAccess="));
        assertTrue(answers.results.isEmpty());
        // Destroying the page starts the second login, which answers with the same user id.
        Robolectric.buildActivity(SdkWebActivity.class, page).setup().destroy();
        assertEquals(userId, json(answers.await()).get("userId"));
    }

    @Test
    public void guestLoginAnswerThatCannotBeReadOrARefusedRegionFailsTheLogin() {
        // A forced "1" on the guest path gives an answer the SDK cannot read, so the login fails
        // with -3.
        LoginApi.force(LoginApi.GUEST_PATH, "1");
        assertEquals("-3", json(login().await()).get("status"));
        Locale locale = Locale.getDefault();
        // With the default locale set to China, the guest login is refused for the region with
        // 70024. The finally block puts the locale back so later tests are unaffected.
        Locale.setDefault(Locale.CHINA);
        try {
            assertEquals("70024", json(login().await()).get("status"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void refusedLoginsTellTheGameAndShowTheirDialogs() {
        loginAgreeing();
        // 10003 answers the game with the banned memo and shows a dialog. Pressing OK adds no
        // second answer.
        LoginApi.force(LoginApi.CHECK_PATH, "10003");
        Answers banned = login();
        assertEquals("Login failed: this account is banned(refused with 10003)", json(banned.await()).get("memo"));
        press("OK");
        assertEquals(1, banned.results.size());

        // 70024 answers status 2 with a memo made of the region text followed by a JSON object.
        // Details opens the mainland check URL in the web page.
        LoginApi.force(LoginApi.CHECK_PATH, "70024");
        Map<?, ?> area = json(login().await());
        assertEquals("2", area.get("status"));
        assertTrue(((String) area.get("memo")).startsWith("Login is not available in your region({"));
        press("Details");
        assertEquals(SdkConfigManager.getInstance().getMainlandCheckUrl(),
                shadowOf(activity).getNextStartedActivity().getStringExtra(SdkWebActivity.EXTRA_URL));

        // An unknown code is passed through as the status, with a generic memo.
        LoginApi.force(LoginApi.CHECK_PATH, "99999");
        Map<?, ?> unknown = json(login().await());
        assertEquals("99999", unknown.get("status"));
        assertEquals("refused with 99999", unknown.get("memo"));
    }
}
