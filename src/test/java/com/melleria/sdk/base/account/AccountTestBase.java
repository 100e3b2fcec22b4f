package com.melleria.sdk.base.account;

import android.app.Activity;

import com.melleria.SdkTestBase;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.plug.PlugRouter;

import org.junit.After;
import org.junit.Before;

import java.util.Map;

import standin.LoginApi;

/**
 * Starts each test with the game activity, no one logged in, silent login "1" (as the game starts
 * the SDK) and no Google account bound.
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
