/*
 * Tests Google account flows on the fresh game that AccountTestBase starts. The flows are the
 * channel verify call, which signs its request and maps each server reply to an answer; binding a
 * logged-in guest to Google from the bind view; and the account center page's bridge object.
 * LoginApi.force steers the replies, and the requests are read back from the server's record for
 * the verify path.
 */
package com.melleria.sdk.base.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.MD5Util;
import com.melleria.sdk.js.BaseObject;
import com.melleria.sdk.overseaui.SdkWebActivity;
import com.melleria.sdk.plug.GoogleLoginPlugin;
import com.melleria.sdk.utils.CookieUtil;
import com.melleria.sdk.utils.PhoneUtil;
import com.mtl.framework.plug.PlugRouter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.LoginApi;
import standin.StandInServer;

public class BindingTest extends AccountTestBase {

    /**
     * Sends the device's last signed-in Google account to the verify path through loginVerify with
     * an empty secret and the given isNew. The returned Answers gets the reply as JSON text for
     * json() to parse.
     */
    private Answers verify(String isNew) {
        GoogleSignInAccount google = GoogleSignIn.getLastSignedInAccount(activity);
        Map<String, String> params = new HashMap<>();
        params.put("isNew", isNew);
        params.put("token", google.getIdToken());
        params.put("openId", google.getId());
        params.put("secret", "");
        Answers answers = new Answers();
        ChannelLoginResultProcess.getInstance().loginVerify(activity, LoginApi.GOOGLE_VERIFY_PATH, params, "Ann", "google", "", answers);
        return answers;
    }

    /**
     * The latest request recorded for the verify path; it fails with an index error if there is
     * none.
     */
    private static StandInServer.Request lastVerify() {
        List<StandInServer.Request> requests = SERVER.requests(LoginApi.GOOGLE_VERIFY_PATH);
        return requests.get(requests.size() - 1);
    }

    @Test
    public void channelVerifySendsSignedJsonOrAFormAndTakesEachReply() {
        // A Google account the server does not know (10012) becomes a new bound account.
        Answers joined = verify("1");
        // The unknown account is shown the policy agreement, which the test accepts before it
        // waits for the answer.
        press("Agree");
        Map<?, ?> user = json(joined.await());
        assertEquals("0", user.get("isGuest"));
        assertEquals("google", user.get("channelType"));
        StandInServer.Request request = lastVerify();
        assertTrue(request.body.startsWith("{"));
        // The sign is the MD5 of the user area, the fixed text, the token and AesUtil.G1(), joined
        // in that order. A request with isNew "1" is sent as a JSON body.
        assertEquals(MD5Util.getMd5(PhoneUtil.getUserArea() + "1001shining" + request.field("token") + AesUtil.G1()), request.field("sign"));
        String userId = (String) user.get("userId");
        await(() -> UserManager.getInstance().isSeaPolicyAgreementReport(userId));

        // Verifying again with isNew "0" returns the same user and sends a form body instead.
        assertEquals(userId, json(verify("0").await()).get("userId"));
        assertTrue(lastVerify().body.contains("&openId="));

        // Each row holds the forced reply code, the status the answer must carry, and what
        // follows. A "ban" or "area" dialog is closed with OK or Details; any other row is
        // compared with the memo. For example, 10004 comes back as status "2" with a memo built
        // around the code.
        String[][] replies = {{"10003", "10003", "ban"}, {"70024", "70024", "area"},
                {"10004", "2", "Account verification failed(refused with 10004)10004"}, {"99999", "99999", "refused with 99999 ,99999"}};
        for (String[] reply : replies) {
            LoginApi.force(LoginApi.GOOGLE_VERIFY_PATH, reply[0]);
            Map<?, ?> answer = json(verify("1").await());
            assertEquals(reply[1], answer.get("status"));
            if (reply[2].equals("ban")) {
                press("OK");
            } else if (reply[2].equals("area")) {
                press("Details");
            } else {
                assertEquals(reply[2], answer.get("memo"));
            }
        }
    }

    @Test
    public void bindViewBindsTheLoggedInGuestAndShowsAFailure() {
        String userId = (String) loginAgreeing().get("userId");
        Answers game = new Answers();
        PlugRouter.getRouter().executeSDKFuncAsync(game, "setBindAccountListener");
        PlugRouter.getRouter().executeSDKFuncSync("showBindAccountView");
        await(() -> button("Google") != null);
        // Close, title, content and Google: the guest login plug cannot bind.
        assertEquals(4, ((ViewGroup) button("Google").getParent()).getChildCount());
        press("Google");
        // The listener set before the view opened gets the bind answer: the guest's own userId
        // with the Google channel type. The server's account record now shows the account bound to
        // google.
        Map<?, ?> bound = json(game.await());
        assertEquals("1", bound.get("status"));
        assertEquals(userId, bound.get("userId"));
        assertEquals(GoogleLoginPlugin.CHANNEL_TYPE, bound.get("channelType"));
        assertEquals("google", LoginApi.ACCOUNTS.get(userId).get("bind"));

        // The same listener stays set for a second view: the forced failure appears as a toast and
        // reaches the listener as a second result with status 99999.
        LoginApi.force(LoginApi.GOOGLE_VERIFY_PATH, "99999");
        PlugRouter.getRouter().executeSDKFuncSync("showBindAccountView");
        press("Google");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("refused with 99999"));
        await(() -> game.results.size() == 2);
        assertEquals("99999", json(game.results.get(1)).get("status"));
    }

    @Test
    public void accountCenterShowsTheAccountPageToTheLoggedInUser() throws Exception {
        Map<?, ?> user = loginAgreeing();
        String userId = (String) user.get("userId");
        PlugRouter.getRouter().executeSDKFuncSync("showAccountCenter");
        // The started intent is only recorded, so the test builds the web screen from it and runs
        // it from create through resume.
        SdkWebActivity screen = Robolectric.buildActivity(SdkWebActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://sdkos.studio.example/logout/index", shadowOf(web).getLastLoadedUrl());
        // The page's bridge object is registered as BaseObject. getUserpwd lacks the
        // JavascriptInterface annotation, so page scripts cannot call it. The getters below return
        // the logged-in user's data and the cookie that CookieUtil makes from the userId.
        BaseObject page = (BaseObject) shadowOf(web).getJavascriptInterface("BaseObject");
        assertNotNull(page);
        assertNull(BaseObject.class.getMethod("getUserpwd").getAnnotation(JavascriptInterface.class));
        assertEquals(LoginApi.ACCOUNTS.get(userId).get("username"), page.getUsername());
        assertEquals(userId, page.getUserId());
        assertEquals(CookieUtil.encryptMobileCookie(userId, AesUtil.G1()), page.getCookie());
        assertEquals(user.get("game"), page.getGame());
        assertEquals(user.get("channelNo"), page.getChannelNo());
        // Closing from the page finishes the web screen.
        page.close();
        assertTrue(screen.isFinishing());
    }
}
