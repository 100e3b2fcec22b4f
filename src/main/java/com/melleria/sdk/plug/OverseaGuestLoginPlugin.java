/*
 * Performs a guest login against a login server and reports the outcome to the caller's
 * OptCallBack through ChannelLoginResultProcess. init must run first, because guestLogin uses the
 * Activity and base URL it stores. guestLogin picks a user (the one passed in, the stored one, or
 * a fresh registration), adds an encrypted credentials key for users that already have a username,
 * and posts the user's fields as form parameters. The server status then leads to success, area
 * restriction, account deletion, a silent retry after clearing local data, or a failure message.
 * The lifecycle callbacks do nothing.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.ObjectUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.ResUtil;
import com.melleria.base.utils.StringUtil;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.SdkDomainConfig;
import com.melleria.sdk.base.account.AccountManager;
import com.melleria.sdk.base.account.ChannelLoginResultProcess;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.BaseBean;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.utils.CookieUtil;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.ProgressUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.http.Enum.HttpThreadMode;
import com.mtl.framework.http.HttpManager;
import com.mtl.framework.http.callback.StringCallback;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.PlugRouter;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.math.BigDecimal;
import java.util.Map;

@APlug(category = "LOGIN_CATEGORY", priority = 3)
public class OverseaGuestLoginPlugin extends Plug {
    /**
     * Base login URL, set only in init; guestLogin appends "/login/guestLogin.do" to it.
     */
    private String mLoginUrl;
    /**
     * Cast from the init context, so init needs an Activity: any other Context throws
     * ClassCastException before the try block runs.
     */
    private Activity activity;

    public OverseaGuestLoginPlugin() {
    }


    @Override
    public void init(Context context) {
        activity = (Activity) context;
        try {
            // The config lookup sits inside the try, so any failure is logged and does not
            // propagate out of init.
            SdkDomainConfig data = ConfigService.getService().getConfigInfo().getSdkDomainConfig();
            if (data != null) {
                this.mLoginUrl = data.getLoginUrl();
            }
            // Falls back to another plugin's default URL when the config gave none or gave a blank
            // value.
            if (PreCheck.isAnyBlankOrNull(mLoginUrl)) {
                this.mLoginUrl = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getLoginDefaultUrl");
            }
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }


    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void initOnApplication(Application application) {

    }

    /**
     * Passes a null bean, so the stored user, or else a new registration, is used.
     */
    @APlugFunc(value = "guestLoginNoBean")
    public void guestLogin(OptCallBack loginResultCallback, boolean isBinding) {
        guestLogin(loginResultCallback, null, isBinding);
    }

    /**
     * Guest login.
     *
     * @param loginResultCallback login result callback
     * @param bean                user info; the stored local user or a new registration is used when null
     * @param isBinding           whether the login is for binding (the user is then not marked as guest)
     */
    @APlugFunc
    public void guestLogin(OptCallBack loginResultCallback, UserBean bean, boolean isBinding) {
        // Order of choice: the passed bean, then the stored local user, then newly created
        // register info.
        if (bean == null) {
            bean = UserManager.getInstance().loadLocalUser();
        }
        UserBean finalBean;
        if (bean == null) {
            finalBean = UserManager.getInstance().createRegisterInfo();
        } else {
            finalBean = bean;
        }
        // Both response paths dismiss this dialog first (onError at once, onResponse inside its
        // try), and the dismiss listener does nothing.
        ProgressUtil.show(activity, SeaResUtil.getString("lt_android_wait_login_msg"), dialog -> {
        });
        String username;
        bean = finalBean;
        // The area is set before serialization, so it is sent with the request.
        bean.setArea(PhoneUtil.getUserArea());
        username = bean.getUsername();
        boolean isFirstGuest = false;
        if (PreCheck.isAnyBlankOrNull(username)) {
            // no stored username: this is a first-time guest login
            isFirstGuest = true;
        } else {
            // For username "u1", password "p" and game "g" the plain key is "u1|p|g", which is
            // then encrypted and stored on the bean.
            String key = bean.getUsername() + "|" +
                    bean.getUserpwd() + "|" +
                    bean.getGame();

            key = CookieUtil.encryptMsg(key, AesUtil.G1());
            bean.setKey(key);
        }
        // The bean goes to JSON and then to a Map, so each serialized field, including the key
        // when set, becomes a form parameter.
        Map<String, String> beanMap = (Map<String, String>) GsonUtil.fromJson(ObjectUtil.getObjectToJsonString(bean), Map.class);
        // Effectively final copy, which the anonymous callback needs.
        boolean finalIsFirstGuest = isFirstGuest;
        // The request goes through the helper that supports backup domains; callbacks run on the
        // main thread, with a timeout of 15.
        HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse()
                .httpRequest()
                .post()
                .url(mLoginUrl + "/login/guestLogin.do")
                .addParams(beanMap)
                .httpThreadMode(HttpThreadMode.MAIN)
                .setTimeout(15), new StringCallback() {
            @Override
            public void onError(Throwable e, long statusCode) {
                ProgressUtil.dismiss();
                // The message carries tag [-104] and the status code; a status of 500 gives
                // "...[-104]:500". The blank check swaps in the local resource string.
                String error = SeaResUtil.getString("lt_android_data_format_msg") + "[-104]:" + statusCode;
                if (PreCheck.isAnyBlank(error)) {
                    error = ResUtil.getString(activity, "lt_data_format_msg");
                }
                ChannelLoginResultProcess.getInstance().loginFailNotify("-3", error, loginResultCallback);
            }

            // An exception thrown while handling the response fails the login with -3 and tag
            // [-204].
            @Override
            public void onResponse(String response, long status, double progress, double speed) {
                try {
                    ProgressUtil.dismiss();
                    // A response that does not parse to a BaseBean fails with -3 and tag [-201].
                    BaseBean baseBean = GsonUtil.fromJson(response, BaseBean.class);
                    if (baseBean == null) {
                        String error = SeaResUtil.getString("lt_android_data_format_msg") + "[-201]";
                        if (PreCheck.isAnyBlank(error)) {
                            error = ResUtil.getString(activity, "lt_data_format_msg");
                        }
                        ChannelLoginResultProcess.getInstance().loginFailNotify("-3", error, loginResultCallback);
                        return;
                    }
                    String loginResultStatus = baseBean.getStatus();
                    if ("1".equals(loginResultStatus)) {
                        String message = baseBean.getMessage();
                        // On status "1" the message field holds a JSON object of login data; if it
                        // parses to null, the login fails with tag [-202].
                        Map<String, String> data = GsonUtil.gson().fromJson(message, Map.class);
                        if (data == null) {
                            ChannelLoginResultProcess.getInstance().loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-202]", loginResultCallback);
                            return;
                        }
                        // Binding logins (isBinding) are reported as non-guest ("0"), all others
                        // as guest ("1").
                        if (isBinding) {
                            data.put("isGuest", "0");
                        } else {
                            data.put("isGuest", "1");
                        }
                        // The request bean's fields are merged with the server data; where a key
                        // appears in both, the server value wins.
                        Map<String, String> finalmap = (Map<String, String>) GsonUtil.fromJson(GsonUtil.toJson(finalBean), Map.class);
                        finalmap.putAll(data);

                        // A first-time guest whose user area is "0" goes to the area-restriction
                        // flow, and the game hears of a 70024 failure instead of the success.
                        if (finalIsFirstGuest && "0".equals(PhoneUtil.getUserArea())) {
                            AccountManager.getInstance().loginAreaStint(activity, finalmap);
                            ChannelLoginResultProcess.getInstance().loginFailNotify("70024", SeaResUtil.getString("lt_tips_login_area_title"), loginResultCallback);
                        } else {
                            ChannelLoginResultProcess.getInstance().onLoginSuccess(activity, finalmap, loginResultCallback);
                        }
                        // The user is saved only for a first-time guest that is not binding; any
                        // other login leaves local storage unchanged here.
                        UserBean userBean = optMap(finalmap);
                        if (finalIsFirstGuest && !isBinding) {
                            UserManager.getInstance().saveGuestUser(userBean);
                        }
                        return;
                    } else if ("11000".equals(loginResultStatus)) {
                        // account is pending deletion
                        String data = String.valueOf(baseBean.getData());
                        // The data field is read as a JSON object carrying loginAccess and
                        // leftTime.
                        Map<String, String> dataMap = GsonUtil.gson().fromJson(data, Map.class);
                        String loginAccess = dataMap.get("loginAccess");
                        // BigDecimal.toPlainString drops exponent notation, so "1.2E+3" becomes
                        // "1200".
                        final String leftTime = new BigDecimal(StringUtil.getString(dataMap.get("leftTime"))).toPlainString();
                        // The SingleCall restarts a non-binding guest login through
                        // AccountManager, reusing the same result callback.
                        AccountManager.getInstance().actionDeletingAccount(activity, loginAccess, leftTime, loginResultCallback, new SingleCall() {
                            @Override
                            public void call(Object o) {
                                AccountManager.getInstance().guestLogin(loginResultCallback, false);
                            }
                        });
                    } else if ("10001".equals(loginResultStatus)) {
                        // clear the local data and retry the guest login silently
                        ShushuLogHelper.getInstance().doSdkLoginResultReport("\u6e38\u5ba2\u767b\u5f55\u5931\u8d25\uff0c\u6e05\u7a7a\u672c\u5730\u6570\u636e\uff0c\u65e0\u611f\u5207\u6e38\u5ba2\u767b\u5f55\uff0cstatus\uff1a" + loginResultStatus);
                        // Local user info is cleared before the retry through AccountManager, and
                        // the original callback is kept for the retried login.
                        UserManager.getInstance().clearLocalUserInfo();
                        AccountManager.getInstance().guestLogin(loginResultCallback, false);
                    } else {
                        // Status 70024 first saves credentials and opens the area-restriction
                        // flow, then also falls through to the generic failure report below.
                        if ("70024".equals(loginResultStatus)) {
                            // login restricted by area
                            String message = baseBean.getMessage();
                            // The message field must parse as a JSON object, otherwise the login
                            // fails with tag [-203].
                            Map<String, String> data = GsonUtil.gson().fromJson(message, Map.class);
                            if (data == null) {
                                ChannelLoginResultProcess.getInstance().loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-203]", loginResultCallback);
                                return;
                            }
                            UserBean userBean = optMap(data);
                            // Credentials issued by the server are copied and saved only when the
                            // request was sent without a username, and binding logins are never
                            // saved.
                            if (PreCheck.isAnyBlankOrNull(finalBean.getUsername())) {
                                userBean.setUsername(StringUtil.getString(data.get("username")));
                                userBean.setUserpwd(StringUtil.getString(data.get("userpwd")));
                                if (!isBinding) {
                                    UserManager.getInstance().saveGuestUser(userBean);
                                }
                            }
                            AccountManager.getInstance().loginAreaStint(activity, data);
                        }
                        // If no text is mapped for the status, the raw server message is reported.
                        // Otherwise "XXX" in the mapped text is replaced with the login label, and
                        // the server message is added in parentheses, e.g. "XXX failed" with
                        // message "m" gives "<label> failed(m)".
                        String tempError = SeaResUtil.getErrorCodeString(loginResultStatus);
                        if (PreCheck.isAnyBlankOrNull(tempError)) {
                            ChannelLoginResultProcess.getInstance().loginFailNotify(loginResultStatus, baseBean.getMessage(), loginResultCallback);
                        } else {
                            String loginStr = SeaResUtil.getString("lt_android_login_login_text");
                            if (!PreCheck.isAnyBlank(loginStr)) {
                                tempError = tempError.replace("XXX", loginStr);
                            }
                            tempError += "(" + baseBean.getMessage() + ")";


                            ChannelLoginResultProcess.getInstance().loginFailNotify(loginResultStatus, tempError, loginResultCallback);
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the response handling, such as a parse or cast error, ends
                    // the login as failure -3 with tag [-204].
                    MLog.e(e);
                    ChannelLoginResultProcess.getInstance().loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-204]", loginResultCallback);
                }
            }
        });
    }

    /**
     * Converts the map to a UserBean.
     *
     * @param finalmap user data
     * @return the user, or null on failure
     */
    private UserBean optMap(Map<String, String> finalmap) {
        try {
            // The map goes to JSON and then to a UserBean. Game and channel come from the config
            // game info, and the user id comes from the "sid" entry, not from a field of the same
            // name.
            UserBean userBean = GsonUtil.fromJson(GsonUtil.toJson(finalmap), UserBean.class);
            userBean.setGame(ConfigService.getService().getGameInfo().getGame());
            userBean.setChannelNo(ConfigService.getService().getGameInfo().getChannel());
            userBean.setUserId(StringUtil.getString(finalmap.get("sid")));
            return userBean;
        } catch (Exception e) {
            MLog.e(e);
        }
        // Reached only after an exception has been logged; callers receive null in that case.
        return null;
    }

    /**
     * Registered as a plugin function, but the body does nothing and the callback is never
     * invoked.
     */
    @APlugFunc
    public void doSdkLogout(OptCallBack callback) {

    }

}
