/*
 * Binds the logged-in account to the Google account last signed in on the device. It reads that
 * account and sends its id token and id, with the current user's id, to the login server through
 * ChannelLoginResultProcess. The answer comes back through a wrapping callback, which rewrites
 * failure answers before the caller sees them.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.melleria.sdk.base.account.ChannelLoginResultProcess;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.utils.SeaResUtil;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;

/**
 * Google sign-in, to bind the logged-in account. The login server verifies the Google id token;
 * a Google account it does not know yet (10012) binds the logged-in guest.
 */
@APlug(category = "LOGIN_CATEGORY", priority = 1)
public class GoogleLoginPlugin extends Plug {

    public static final String CHANNEL_TYPE = "google";
    public static final String VERIFY_PATH = "/login/sdk/google/verify.do";

    private Activity mActivity;

    @Override
    public void init(Context context) {
        mActivity = (Activity) context;
    }

    /**
     * Answers the user's JSON with status "1", or status and message (the server's, in memo) on a
     * failure.
     */
    @APlugFunc
    public void doSdkBindAccount(OptCallBack<Object> callBack) {
        // Every answer passes through this wrapper, both from the server and from the no-account
        // path; onError is passed through untouched.
        OptCallBack<Object> bindCallBack = new OptCallBack<Object>() {
            @Override
            public void onComplete(Object result, Object... extras) {
                Map<String, Object> answer = GsonUtil.fromJson(String.valueOf(result), Map.class);
                // For a failure such as {"status":"0","memo":"bad"}, the caller gets the JSON
                // re-serialized with "message":"bad" added. Status "1", or text that gives no map,
                // is passed on unchanged.
                if (answer != null && !"1".equals(answer.get("status"))) {
                    answer.put("message", answer.get("memo"));
                    result = GsonUtil.toJson(answer);
                }
                callBack.onComplete(result);
            }

            @Override
            public void onError(Throwable e) {
                callBack.onError(e);
            }
        };
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        // Without a signed-in Google account there is no token to verify, so the failure goes
        // through loginFailNotify with status -1 and the same wrapper.
        if (account == null) {
            ChannelLoginResultProcess.getInstance().loginFailNotify(CHANNEL_TYPE, "-1",
                    SeaResUtil.getString("lt_android_login_auth_fail_msg"), bindCallBack);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("isNew", "1");
        params.put("token", account.getIdToken());
        params.put("secret", "");
        params.put("openId", account.getId());
        // sid is the current login's userId; with nobody logged in, getLoginUser returns an empty
        // account, so sid is null.
        params.put("sid", UserManager.getInstance().getLoginUser().getUserId());
        ChannelLoginResultProcess.getInstance().loginVerify(mActivity, VERIFY_PATH, params, account.getDisplayName(),
                CHANNEL_TYPE, "", bindCallBack);
    }
}
