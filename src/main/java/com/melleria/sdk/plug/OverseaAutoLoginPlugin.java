/*
 * Runs an automatic login for a stored user by posting its session fields to the login server's
 * check_login endpoint, then routes the server's status to the shared login handlers. init caches
 * the activity, game and channel codes and the login base URL. It takes that URL from the domain
 * config or, when blank, asks another plugin through PlugRouter. doSdkLogin marks the login as
 * automatic, shows a progress dialog and sends the request through the helper that supports backup
 * domains. resultAnalysis dismisses the dialog and picks one of four paths: merging success data,
 * falling back silently to guest login, a deletion-pending flow that retries doSdkLogin, or
 * failure reporting.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.StringUtil;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.SdkDomainConfig;
import com.melleria.sdk.base.account.AccountManager;
import com.melleria.sdk.base.account.ChannelLoginResultProcess;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.BaseBean;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.utils.CookieUtil;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.ProgressUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.http.HttpManager;
import com.mtl.framework.http.callback.StringCallback;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.PlugRouter;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 自动登录模块，负责自动登录
 */
@APlug
public class OverseaAutoLoginPlugin extends Plug {

    /**
     * init casts its context to Activity; it is used for the progress dialog, the tip dialogs and
     * the login-success handling.
     */
    private Activity activity;
    private String mGame;//游戏项目代码
    private String mChannelNo;//渠道号
    private String mLoginUrl;//登录地址

    @Override
    public void initOnApplication(Application application) {
    }

    @Override
    public void init(Context context) {
        activity = (Activity) context;
        mGame = ConfigService.getService().getGameInfo().getGame();
        mChannelNo = ConfigService.getService().getGameInfo().getChannel();

        SdkDomainConfig sdkDomainConfig = ConfigService.getService().getConfigInfo().getSdkDomainConfig();
        if (sdkDomainConfig != null) {
            mLoginUrl = sdkDomainConfig.getLoginUrl();
        }

        if (PreCheck.isAnyBlankOrNull(mLoginUrl)) {
            // Synchronous router call to CompanyentityPlugin's getLoginDefaultUrl; its result is
            // cast straight to String.
            mLoginUrl = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getLoginDefaultUrl");
        }
    }

    /**
     * init must have run first so the URL, game and channel are set. A null userBean is replaced
     * by the stored auto-login user; a bean passed in is changed in place by the setGame and
     * setChannelNo calls.
     */
    @APlugFunc
    public void doSdkLogin(OptCallBack optCallBack, UserBean userBean) {
        //设置为自动登录状态
        SdkConfigManager.getInstance().setLoginIsAuto("1");

        if (userBean == null) {
            userBean = UserManager.getInstance().getAutoLoginUser();
        }

        userBean.setGame(mGame);
        userBean.setChannelNo(mChannelNo);
        // The cancel listener does nothing; the dialog is closed by onError or at the start of
        // resultAnalysis.
        ProgressUtil.show(activity, SeaResUtil.getString("lt_android_wait_login_msg"), dialog -> {
        });

        // The key parameter is the user id encrypted by CookieUtil with the key from AesUtil.G1().
        String mobileCookie = CookieUtil.encryptMobileCookie(userBean.getUserId(), AesUtil.G1());
        String url = mLoginUrl + "/login/sdk/check_login.do";
        // userBean is reassigned above, so the anonymous callback needs this final copy to capture
        // it.
        UserBean finalUserBean = userBean;
        HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().post().url(url)
                .addParam("username", userBean.getUserName())
                .addParam("timestamp", userBean.getTimestamp())
                .addParam("token", userBean.getToken())
                .addParam("sid", userBean.getUserId())
                .addParam("game", mGame)
                .addParam("channelNo", mChannelNo)
                .addParam("key", mobileCookie)
                .addParam("area", PhoneUtil.getUserArea())
                .setTimeout(15), new StringCallback() {
            @Override
            public void onError(Throwable throwable, long statusCode) {
                ProgressUtil.dismiss();
                // Network failure is reported as "-3" with marker [-101] and the HTTP status
                // appended, e.g. status 500 gives "...[-101]+500".
                ChannelLoginResultProcess.getInstance().loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-101]" + "+" + statusCode, optCallBack);
            }

            @Override
            public void onResponse(String response, long statusCode, double progress, double speed) {
                resultAnalysis(activity, response, finalUserBean, optCallBack);
            }
        });
    }

    /**
     * 功能描述: 解析返回数据
     *
     * @param activity 上下文
     * @param data     返回的数据
     */
    private void resultAnalysis(Activity activity, String data, UserBean oldUserBean, OptCallBack optCallBack) {
        try {
            try {
                // Dismissal has its own catch so a dialog error does not stop the response from
                // being handled.
                ProgressUtil.dismiss();
            } catch (Exception e) {
                MLog.e(e);
            }

            BaseBean bean = GsonUtil.fromJson(data, BaseBean.class);
            if (bean == null) {
                // An unparseable response is reported as "-3" with marker [-102].
                ChannelLoginResultProcess.getInstance().loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-102]", optCallBack);
                return;
            }

            String status = bean.getStatus();
            // Both "success" and "1" mean success; the message field then carries the login data
            // as JSON text.
            if ("success".equals(status) || "1".equals(status)) {
                Map<String, Object> loginInfo = (Map<String, Object>) GsonUtil.fromJson(bean.getMessage(), Map.class);
                if (loginInfo == null) {
                    ChannelLoginResultProcess.getInstance().loginFailNotify("-4", SeaResUtil.getString("lt_android_login_fail_msg"), optCallBack);
                    return;
                }

                //合并登录数据
                Map<String, Object> jsonMap = (Map<String, Object>) GsonUtil.fromJson(GsonUtil.toJson(oldUserBean), Map.class);
                jsonMap.putAll(loginInfo);
                //走正常的登陆结果流程
                ChannelLoginResultProcess.getInstance().onLoginSuccess(activity, (Map) jsonMap, optCallBack);
            } else if ("20024".equals(status)) {
                // For 20024 the session is logged out and a guest login starts without touching
                // the stored local user.
                ShushuLogHelper.getInstance().doSdkLoginResultReport("自动登录失败，清空本地数据，无感切游客登录，status：" + status);
                UserManager.getInstance().userLogout();
                AccountManager.getInstance().guestLogin(optCallBack, false);
            } else if ("10001".equals(status)) {
                ShushuLogHelper.getInstance().doSdkLoginResultReport("自动登录失败，清空本地数据，无感切游客登录，status：" + status);
                UserBean beforeUserBean = UserManager.getInstance().loadLocalUser();
                // The stored local user is cleared only when its id equals the id being
                // auto-logged in, so a different saved account is kept.
                if (beforeUserBean != null) {
                    String localUId = oldUserBean.getUserId();
                    if (localUId != null && localUId.equals(beforeUserBean.getUserId())) {
                        UserManager.getInstance().clearLocalUserInfo();
                    }
                }
                UserManager.getInstance().userLogout();
                AccountManager.getInstance().guestLogin(optCallBack, false);
            } else if ("11000".equals(status)) {
                // Status 11000 carries loginAccess and leftTime in data; BigDecimal's
                // toPlainString keeps leftTime free of exponent form, e.g. "1.2E7" becomes
                // "12000000". The SingleCall retries doSdkLogin with the same bean.
                String dataStr = String.valueOf(bean.getData());
                Map<String, Object> map = GsonUtil.gson().fromJson(dataStr, Map.class);
                String loginAccess = (String) map.get("loginAccess");
                BigDecimal biLeftTime = new BigDecimal(StringUtil.getString(map.get("leftTime")));
                String leftTime = biLeftTime.toPlainString();
                AccountManager.getInstance().actionDeletingAccount(activity, loginAccess, leftTime, optCallBack, new SingleCall() {
                    @Override
                    public void call(Object result) {
                        doSdkLogin(optCallBack, oldUserBean);
                    }
                });
            } else {
                //账号被封禁
                if ("10003".equals(status)) {
                    // This branch is not exclusive. After the dialog is shown, processing
                    // continues to the error-code lookup below, which reports the failure to the
                    // game, so the dialog's buttons do not report it again.
                    OverseaShowTipDialogManager.getInstance().showBanLoginForViolationRecharge(activity, new OverseaShowTipDialogManager.DClickListener() {
                        @Override
                        public boolean left() {
                            PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "showServiceCenter");
                            return false;
                        }

                        @Override
                        public boolean right() {
                            ChannelLoginResultProcess.getInstance().loginFailNotify(status, bean.getMessage(), null);
                            return false;
                        }
                    });
                }
                // 登录地区限制
                if ("70024".equals(status)) {
                    // For region limits the message is parsed as a map, the user id is added as
                    // sid, and the generic failure reporting below still runs.
                    String message = bean.getMessage();
                    Map<String, Object> messageMap = GsonUtil.gson().fromJson(message, Map.class);
                    messageMap.put("sid", oldUserBean.getUserId());
                    AccountManager.getInstance().loginAreaStint(activity, messageMap);
                }

                // When no localized text exists for the status, the raw status and message are
                // reported. Otherwise "XXX" is replaced with the login label and the message is
                // appended, e.g. "XXX failed" with message "m" gives "Login failed(m)" under code
                // "2".
                String errorTips = SeaResUtil.getErrorCodeString(status);
                if (PreCheck.isAnyBlankOrNull(errorTips)) {
                    ChannelLoginResultProcess.getInstance().loginFailNotify(status, bean.getMessage(), optCallBack);
                    return;
                }

                String loginText = SeaResUtil.getString("lt_android_login_login_text");
                if (!PreCheck.isAnyBlank(loginText)) {
                    errorTips = errorTips.replace("XXX", loginText);
                }
                errorTips += "(" + bean.getMessage() + ")";
                ChannelLoginResultProcess.getInstance().loginFailNotify("2", errorTips, optCallBack);
            }
        } catch (Exception e) {
            MLog.e(e);
            // Any other exception, such as a bad cast while parsing, is reported as "-3" with
            // marker [-103].
            ChannelLoginResultProcess.getInstance().loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-103]", optCallBack);
        }
    }

    /**
     * The lifecycle hooks need no work; the login flow is driven only by doSdkLogin and its
     * callbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
