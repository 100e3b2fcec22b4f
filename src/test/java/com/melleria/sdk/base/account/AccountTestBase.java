package com.melleria.sdk.base.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melleria.SdkTestBase;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.plug.PlugRouter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.LoginApi;

/**
 * Starts each test with the game activity, no one logged in, silent login "1" (as the game starts
 * the SDK) and no Google account bound; finds and presses the buttons of the dialogs on screen.
 */
public abstract class AccountTestBase extends SdkTestBase {

    protected Activity activity;

    @Before
    public void startGame() {
        LoginApi.reset();
        DialogStack.getInstance().clear();
        UserManager.getInstance().setLoginUser(null);
        activity = startActivity();
        PlugRouter.getRouter().executeSDKFuncSync("switchSilentLogin", "1");
    }

    @After
    public void resetServer() {
        LoginApi.reset();
    }

    /**
     * The button of that text in a dialog on screen, or null.
     */
    protected static Button button(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View found = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (found != null) {
                return (Button) found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static void press(String text) {
        await(() -> button(text) != null);
        button(text).performClick();
    }

    protected static Map<?, ?> json(Object text) {
        return GsonUtil.fromJson((String) text, Map.class);
    }

    protected static Answers login() {
        Answers answers = new Answers();
        PlugRouter.getRouter().executeSDKFuncAsync(answers, "login");
        return answers;
    }

    /**
     * A login whose account has not agreed to the policies yet; waits until the agreement is kept.
     */
    protected static Map<?, ?> loginAgreeing() {
        Answers answers = login();
        press("Agree");
        Map<?, ?> user = json(answers.await());
        await(() -> UserManager.getInstance().isSeaPolicyAgreementReport((String) user.get("userId")));
        return user;
    }
}
