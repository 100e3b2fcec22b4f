/*
 * Handles the server's reply to a third-party channel login and carries a successful login through
 * to the game's callback. loginVerify adds device, game and channel fields to the caller's
 * parameters, posts them to the login domain and hands the reply to handlerChannelLoginResult,
 * which branches on the reply's status. A successful reply becomes a UserBean in onLoginSuccess
 * and then runs a chain of steps: policy agreement, corporate-entity check, birth-year dialog,
 * guest bind prompt and finishLoginSuccess. Each step calls the next only when its dialog or
 * plugin returns. The failure paths handled here go through loginFailNotify, which reports a
 * status and memo to the same callback. Game, channel and login domain are read once by the
 * singleton's constructor and shared by all these steps.
 */
package com.melleria.sdk.base.account;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.AesUtil;
import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.SignUtil;
import com.melleria.base.utils.StringUtil;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.BirthyearConfig;
import com.melleria.config.entity.GameConfig;
import com.melleria.config.entity.SdkDomainConfig;
import com.melleria.config.entity.SilentLoginConfig;
import com.melleria.sdk.base.filter.CommonFilter;
import com.melleria.sdk.bean.LoginBackBean;
import com.melleria.sdk.bean.LoginBean;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.constant.GlobalVariableHolder;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.dialog.UserBirthYearChooseDialog;
import com.melleria.sdk.overseaui.dialog.WelcomeBar;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.presenter.BindAccountPresenter;
import com.melleria.sdk.utils.AddBirthReportUtils;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
import com.melleria.sdk.utils.PhoneUtil;
import com.melleria.sdk.utils.ProgressUtil;
import com.melleria.sdk.utils.SeaResUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.base.Singleton;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.eventbus.MBus;
import com.mtl.framework.eventbus.MBusEvent;
import com.mtl.framework.http.HttpManager;
import com.mtl.framework.http.callback.StringCallback;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.PlugRouter;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChannelLoginResultProcess {

    /**
     * Game and channel from GameConfig, read in the constructor; they stay null if the game info
     * is missing. Both are written into every UserBean and every verification request.
     */
    private String mGame;
    private String mChannelNo;
    /**
     * Base URL that loginVerify and the birth-year reports put in front of their request paths.
     */
    private String mLoginDomain;

    /**
     * Created on first getInstance call; because the constructor reads the config only then, later
     * config changes do not reach these fields.
     */
    private static final Singleton<ChannelLoginResultProcess> ChannelLoginResultProcessSingleton = new Singleton<ChannelLoginResultProcess>() {
        @Override
        public ChannelLoginResultProcess create() {
            return new ChannelLoginResultProcess();
        }
    };

    public static ChannelLoginResultProcess getInstance() {
        return ChannelLoginResultProcessSingleton.get();
    }

    private ChannelLoginResultProcess() {

        // Any exception here is logged and swallowed. If getConfigInfo throws, the plugin fallback
        // for the domain below is skipped too, since it sits in the same try block.
        try {
            GameConfig gameInfo = ConfigService.getService().getGameInfo();
            if (gameInfo != null) {
                mGame = gameInfo.getGame();
                mChannelNo = gameInfo.getChannel();
            }

            SdkDomainConfig sdkDomainConfig = ConfigService.getService().getConfigInfo().getSdkDomainConfig();
            if (sdkDomainConfig != null) {
                mLoginDomain = sdkDomainConfig.getLoginUrl();
            }

            // The plugin's default login URL is used only when the domain config gives none.
            if (PreCheck.isAnyBlankOrNull(mLoginDomain)) {
                mLoginDomain = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getLoginDefaultUrl");
            }

        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * Parses the login reply as a JSON map and dispatches on its "status" text. urlApi and
     * loginParam are used only to run verification again after the pending-deletion dialog (status
     * 11000). The bracketed codes such as [-801] tell apart which check failed.
     */
    public void handlerChannelLoginResult(final Activity activity,
                                          final String urlApi,
                                          final Map<String, String> loginParam,
                                          final String httpResult,
                                          final String nickName,
                                          final String channelType,
                                          final String thirdImageUrl,
                                          OptCallBack gameLoginCallBack) {


        try {
            if (PreCheck.isAnyBlank(httpResult)) {
                loginFailNotify("-3", SeaResUtil.getString("lt_android_network_abnormal_msg") + "[-801]", gameLoginCallBack);
                return;
            }
            // Gson reads "status" into the map as a Java type; it must arrive as a JSON string,
            // because the String cast below throws on any other type and lands in the outer catch
            // with [-807].
            Map perMap = GsonUtil.fromJson(httpResult, Map.class);
            if (perMap == null) {
                loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-802]", gameLoginCallBack);
                return;
            }
            String status = (String) perMap.get("status");
            if ("1".equals(status)) // 认证通过
            {
                // For status 1, "message" carries a second JSON document as text, so it is parsed
                // a second time.
                String strMessage = (String) perMap.get("message");
                if (TextUtils.isEmpty(strMessage)) {
                    loginFailNotify("-4", SeaResUtil.getString("lt_android_login_error_msg") + "[-803]", gameLoginCallBack);
                    return;
                }
                Map msgMap = GsonUtil.fromJson(strMessage, Map.class);
                if (msgMap == null) {
                    loginFailNotify("-4", SeaResUtil.getString("lt_android_login_error_msg") + "[-804]", gameLoginCallBack);
                    return;
                }
                //判断是否有用户id和登陆凭证
                if (PreCheck.isAnyBlankOrNull((String) msgMap.get("sid"), (String) msgMap.get("token"))) {
                    loginFailNotify("-4", SeaResUtil.getString("lt_android_login_error_msg") + "[-805]", gameLoginCallBack);
                    return;
                }
                // 用户昵称
                msgMap.put("nickName", nickName);
                // When the reply has a cookie, it replaces token, so onLoginSuccess reads the
                // cookie as the user's token.
                if (PreCheck.isAnyBlankOrNull((String) msgMap.get("cookie"))) {
                    msgMap.put("token", msgMap.get("token"));
                } else {
                    msgMap.put("token", msgMap.get("cookie"));
                }
                //用户三方头像
                msgMap.put("thirdImageUrl", thirdImageUrl);
                msgMap.put("channelType", channelType);
                // The nickname, avatar and channel type come from the caller, not the server, and
                // are merged into the parsed map before the user is built.
                onLoginSuccess(activity, msgMap, gameLoginCallBack);
                return;
            } else if ("11000".equals(status)) {
                try {
                    String perData = String.valueOf(perMap.get("data"));
                    Map dataReserve = GsonUtil.gson().fromJson(perData, Map.class);
                    String loginAccess = (String) dataReserve.get("loginAccess");
                    String leftBigDecimalTime = StringUtil.getString(dataReserve.get("leftTime"));
                    // BigDecimal turns a number's text into plain digits; for example the string
                    // 1.0E7 becomes 10000000 before it is shown.
                    BigDecimal leftTime = new BigDecimal(leftBigDecimalTime);
                    String lefttimeStr = leftTime.toPlainString();
                    String message = (String) perMap.get("message");
                    // If the user restores the account, the SingleCall sends the original request
                    // again through loginVerify, and that reply comes back into this method.
                    AccountManager.getInstance().actionDeletingAccount(activity, loginAccess, lefttimeStr,
                                                                       gameLoginCallBack, new SingleCall() {
                                    @Override
                                    public void call(Object value) {
                                        loginVerify(activity, urlApi, loginParam, nickName, channelType,
                                                    thirdImageUrl, gameLoginCallBack);
                                    }
                                });
                } catch (Exception e) {
                    // A missing data object or a leftTime that is not a number ends here, and the
                    // server's own status and message are reported instead.
                    e.printStackTrace();
                    loginFailNotify(status, (String) perMap.get("message"), gameLoginCallBack);
                }
            } else if ("10012".equals(status)) {
                //游客登录信息
                UserBean registerInfo = UserManager.getInstance().createRegisterInfo();
                // For the guest status 10012, "data" may arrive as a JSON string or as an object.
                // Both are turned into JSON text so they can be read as a string map that holds
                // cid.
                String cid = "";
                String strData = "";
                if (perMap.get("data") instanceof String) {
                    MLog.d("serverResult.get(\"data\") instanceof String");
                    JSONObject jsonData = new JSONObject((String) perMap.get("data"));
                    strData = jsonData.toString();
                } else {
                    strData = GsonUtil.toJson(perMap.get("data"));
                }
                final Map<String, String> dataMap = GsonUtil.gson().fromJson(strData, new TypeToken<Map<String, String>>() {
                }.getType());
                cid = dataMap.get("cid");

                // Without local register info or a cid, the callback gets status 2 with [-101].
                if (registerInfo == null || PreCheck.isAnyBlankOrNull(cid)) {
                    loginFailNotify("2", String.format("channel verify status[%s][-101]", status),
                                    gameLoginCallBack);
                    return;
                }
                registerInfo.setNickName(nickName);
                registerInfo.setChannelType(channelType);
                registerInfo.setCid(cid);

                // The guest login plugin reports to gameLoginCallBack itself, so this method adds
                // no success or failure report.
                PlugRouter.getRouter().executeSDKFuncAsync(gameLoginCallBack, "OverseaGuestLoginPlugin", "guestLogin", registerInfo, true);

            } else if ("10003".equals(status)) {
                //游戏账号封禁，不允许用户登陆;

                AccountManager.getInstance().accountStopUse(activity, gameLoginCallBack);
            } else if ("70024".equals(status)) {
                // 登录地区限制
                String message = (String) perMap.get("message");
                // For the area restriction 70024, "message" is JSON. If it does not parse, the raw
                // text is reported with ",70024" added.
                Map msgMap = GsonUtil.fromJson(message, Map.class);
                if (msgMap == null) {
                    loginFailNotify(status, message + " ,70024", gameLoginCallBack);
                    return;
                }

                // The user id is taken from sid, or from userId when sid is blank. It is stored
                // under userId for loginAreaStint, which is called after the failure has been
                // reported.
                String userId = StringUtil.getString(msgMap.get("sid"));
                if (PreCheck.isAnyBlank(userId)) {
                    userId = StringUtil.getString(msgMap.get("userId"));
                }
                msgMap.put("userId", userId);
                String showMsg = message;
                loginFailNotify(status, showMsg + " ,70024", gameLoginCallBack);
                AccountManager.getInstance().loginAreaStint(activity, msgMap);

            } else {
                // 认证未通过，任何其他状态码均视为非正常登录
                if (TextUtils.isEmpty(SeaResUtil.getErrorCodeString(status))) //没有翻译
                {
                    // Untranslated status: the callback receives the server's status and its
                    // message followed by the status, for example "msg ,20001".
                    String showMsg = (String) perMap.get("message");
                    loginFailNotify(status, showMsg + " ," + status, gameLoginCallBack);
                } else  //翻译了
                {
                    // Translated status: the status becomes "2" and the memo wraps the message in
                    // the verify text. When the message is empty, the status is used instead, so
                    // 20001 gives "<verify text>(20001)20001".
                    String loginVerify = SeaResUtil.getString("lt_android_login_verify_text");
                    if (TextUtils.isEmpty((CharSequence) perMap.get("message"))) {
                        loginFailNotify("2", loginVerify + "(" + (String) perMap.get("status") + ")" + status,
                                        gameLoginCallBack);
                    } else {
                        loginFailNotify("2", loginVerify + "(" + (String) perMap.get("message") + ")" + status,
                                        gameLoginCallBack);
                    }
                }
            }
        } catch (Exception e) {
            MLog.e(e);
            // Any exception in the parsing above, including a failed cast, is reported as status 2
            // with [-807].
            loginFailNotify("2", SeaResUtil.getString("lt_android_login_error_msg") + "(exception)[-807]",
                            gameLoginCallBack);
        }
    }

    /**
     * 登录成功
     *
     * @param loginInfo
     * @param gameLoginCallBack
     */


    public void onLoginSuccess(final Activity activity, Map<String, String> loginInfo, final OptCallBack gameLoginCallBack) {
        // Builds the user from the merged map, using a second key when the first is blank: sid,
        // then userId; token, then cookie; username, then userName. The user is then saved and
        // made the current login before the agreement step.
        try {
            // 保存用户数据
            String userId = "";

            final UserBean userBean = new UserBean();
            userBean.setGame(mGame);
            userBean.setChannelNo(mChannelNo);
            // A status of "1" marks this bean as login data.
            userBean.setStatus("1");// 以此值标记是登录信息

            userBean.setUserId(loginInfo.get("sid"));
            userId = userBean.getUserId();
            if (PreCheck.isAnyBlankOrNull(userId)) {
                userBean.setUserId(loginInfo.get("userId"));
                userId = userBean.getUserId();
            }
            userBean.setToken(loginInfo.get("token"));
            if (PreCheck.isAnyBlankOrNull(userBean.getToken())) {
                userBean.setToken(StringUtil.getString(loginInfo.get("cookie")));
            }

            if (PreCheck.isAnyBlankOrNull(loginInfo.get("username"))) {
                userBean.setUserName(loginInfo.get("userName"));
            } else {
                userBean.setUserName(loginInfo.get("username"));
            }

            userBean.setUsername(userBean.getUserName());

            userBean.setUserpwd(loginInfo.get("userpwd"));

            userBean.setBind(loginInfo.get("bind"));
            userBean.setTimestamp(loginInfo.get("timestamp"));

            String age = String.valueOf(loginInfo.get("age"));
            if (PreCheck.isAnyBlankOrNull(age)) {
                age = "";
            }
            userBean.setAge(age);

            // cmtBirth counts as already reported only when its text is exactly "1" (see
            // isNeedOpenBirthYearView), so anything else can lead to the birth-year dialog.
            String cmtBirth = String.valueOf(loginInfo.get("cmtBirth"));
            if (PreCheck.isAnyBlankOrNull(cmtBirth)) {
                cmtBirth = "";
            }
            userBean.setCmtBirth(cmtBirth);

            String priority = String.valueOf(loginInfo.get("priority"));
            userBean.setPriority(priority);

            userBean.setThirdImageUrl(loginInfo.get("thirdImageUrl"));


            // A missing abTest value is replaced by an empty Object, so the user's JSON is given a
            // value in its place.
            Object obj = loginInfo.get("abTest");
            if (obj == null) {
                obj = new Object();
            }

            userBean.setAbTest(obj);

            if (PreCheck.isAnyBlankOrNull(priority)) {
                priority = "";
            }
            userBean.setPriority(priority);
            userBean.setMemo(SeaResUtil.getString("lt_android_login_success_msg"));
            userBean.setNickName(loginInfo.get("nickName"));
            // A user with no bind value is treated as a guest ("1"); finalAfterLoginSuccess and
            // the welcome bar depend on this flag.
            userBean.setIsGuest(PreCheck.isAnyBlankOrNull(userBean.getBind()) ? "1" : "0");
            //添加登陆渠道
            userBean.setChannelType(String.valueOf(loginInfo.get("channelType")));

            // The user is stored before being set as the login user, so both are done before any
            // policy or age dialog can appear.
            UserManager.getInstance().saveNewUser(userBean);
            UserManager.getInstance().setLoginUser(userBean);

            // 用户协议处理(被被动触发)
            boolean isPolicyAgreementReport = UserManager.getInstance().isSeaPolicyAgreementReport(userId);
            // If this user's agreement was not yet reported and the policy dialog was shown during
            // this run, the agreement is reported now. The run flag is then cleared, so the report
            // is made only once.
            if (!isPolicyAgreementReport) {
                MLog.d("sid=" + userId + "隐私协议同意未上报");
                boolean thisTimeShowSeaPolicy = SdkConfigManager.getInstance().isThisTimeShowSeaPolicy();
                if (thisTimeShowSeaPolicy == true) {
                    MLog.d("进行首次弹窗同意的上报");
                    PlugRouter.getRouter().executeSDKFuncSync("PolicyPlugin", "reportPolicy", userId, true);
                    SdkConfigManager.getInstance().setThisTimeShowSeaPolicy(false);

                    specialLogicOfCompanyEntities(activity, userBean, false, gameLoginCallBack);
                } else {
                    // Otherwise the policy dialog is shown after login, and the chain goes on only
                    // when it completes. If the dialog fails, the login fails with status 2.
                    PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
                        @Override
                        public void onComplete(Object msg, Object... extMsg) {
                            specialLogicOfCompanyEntities(activity, userBean, false, gameLoginCallBack);
                        }

                        @Override
                        public void onError(Throwable e) {
                            loginFailNotify("2", "拉起协议弹窗失败", gameLoginCallBack);
                        }
                    }, "PolicyPlugin", "showDialog", activity, userBean, "DIALOG_TYPE_AFTER_LOGIN");
                }
            } else {
                specialLogicOfCompanyEntities(activity, userBean, false, gameLoginCallBack);
            }
        } catch (Exception e) {
            MLog.e(e);
            // Any exception while building the user ends the login with status 2 and the
            // data-format message.
            loginFailNotify("2", SeaResUtil.getString("lt_android_data_format_msg"),
                            gameLoginCallBack);
        }
    }

    /**
     * 想法特殊机构的特殊处理逻辑
     *
     * @param activity
     * @param userBean
     * @param isRegister
     * @param gameLoginCallBack
     */
    public void specialLogicOfCompanyEntities(final Activity activity, final UserBean userBean, final boolean isRegister, final OptCallBack gameLoginCallBack) {

        // The corporate name comes from a plugin. For one specific name, a plugin check must
        // return "1" to go on; any other result fails the login with -1 [-501].
        try {
            String corporateName = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getCorporateName"));
            MLog.d(String.format("是【%s】主体", corporateName));
            if ("gzone".equalsIgnoreCase(corporateName)) //这里的特殊处理逻辑
            {
                PlugRouter.getRouter().executeSDKFuncAsync(new OptCallBack() {
                    @Override
                    public void onComplete(Object msg, Object... extMsg) {
                        if ("1".equals(String.valueOf(msg))) //验证通过
                        {
                            showAgeDialogAfterPrivacy(activity, userBean, false, gameLoginCallBack);
                        } else {
                            loginFailNotify("-1", SeaResUtil.getString("lt_android_login_auth_fail_msg") + "[-501]", gameLoginCallBack);
                        }
                    }

                    // A plugin error, or any Throwable at all, still goes on to the age dialog, so
                    // only an explicit non-"1" result stops the login here.
                    @Override
                    public void onError(Throwable e) {
                        //gone的登录失败 照样拉起弹窗
                        showAgeDialogAfterPrivacy(activity, userBean, false, gameLoginCallBack);
                    }
                }, "GzoneLoginPlugin", "dealGzoneLogic", userBean);
            } else //除却gonze的
            {
                showAgeDialogAfterPrivacy(activity, userBean, false, gameLoginCallBack);
            }

        } catch (Throwable e) {
            showAgeDialogAfterPrivacy(activity, userBean, false, gameLoginCallBack);
        }
    }


    public void showAgeDialogAfterPrivacy(final Activity activity, final UserBean userBean, final boolean isRegister, final OptCallBack gameLoginCallBack) {

        // 数数上报初始化
        ShushuLogHelper.getInstance().setUser(userBean);

        //在此处进行出生日期的弹窗
        if (!isBirthYearChooseExist(userBean.getUserId()) && isNeedOpenBirthYearView(userBean.getCmtBirth())) {
            // The choice callback reports the year only when the dialog returns an Integer. It
            // then pops the dialog before going on, so the guest prompt that may follow is not
            // stacked on top of it.
            UserBirthYearChooseDialog chooseDialog = new UserBirthYearChooseDialog(activity, new SingleCall<Object>() {
                @Override
                public void call(Object obj) {
                    if (obj instanceof Integer) {
                        int checkYear = (int) obj;
                        addBirthReport(activity, checkYear, userBean);
                    }

                    DialogStack.getInstance().pop(activity);
                    finalAfterLoginSuccess(activity, userBean, isRegister, gameLoginCallBack);
                }
            });
            // Back and close go on without reporting a year, so every way of leaving the dialog
            // reaches finalAfterLoginSuccess.
            SingleCall singleCall = new SingleCall<Object>() {
                @Override
                public void call(Object value) {
                    finalAfterLoginSuccess(activity, userBean, isRegister, gameLoginCallBack);
                }
            };
            chooseDialog.setBackListener(singleCall);
            chooseDialog.setCloseListener(singleCall);
            DialogStack.getInstance().push(chooseDialog, activity);
            // The shown flag is set as soon as the dialog is pushed, so it appears at most once
            // per userId, even if it is closed without a choice.
            KVUtil.getKVService().getDefaultKV().putBoolean("birth_year_" + userBean.getUserId(), true);
        } else {
            finalAfterLoginSuccess(activity, userBean, isRegister, gameLoginCallBack);
        }
    }


    public void finalAfterLoginSuccess(final Activity activity, UserBean userBean, boolean isRegister, final OptCallBack gameLoginCallBack) {
        // Guests skip the bind prompt when the silent login status is "1", or when it is "2" and
        // the silent-login config has sdkSwitch "1". In other cases they see the prompt.
        if ("1".equals(userBean.getIsGuest())) {
            if ("1".equals(GlobalVariableHolder.getInstance().getSilentLoginStatus())) {
                DialogStack.getInstance().pop(activity);
                finishLoginSuccess(activity, userBean, gameLoginCallBack);
                return;
            } else if ("2".equals(GlobalVariableHolder.getInstance().getSilentLoginStatus())) {
                SilentLoginConfig silentLoginConfig = ConfigService.getService().getConfigInfo().getSilentLoginConfig();
                if (silentLoginConfig != null && "1".equals(silentLoginConfig.getSdkSwitch())) { //关闭了弹窗
                    DialogStack.getInstance().pop(activity);
                    finishLoginSuccess(activity, userBean, gameLoginCallBack);
                    return;
                }

            }
            // All four prompt callbacks (left, right, close, dismiss) lead to finishLoginSuccess.
            // Non-guests skip the prompt entirely.
            OverseaShowTipDialogManager.getInstance().showGuestGotoBind(activity, new OverseaShowTipDialogManager.DClickListener() {
                @Override
                public boolean left() {
                    finishLoginSuccess(activity, userBean, gameLoginCallBack);
                    return false;
                }

                @Override
                public boolean right() {

                    // The login is finished first, because the bind dialog is opened only when a
                    // logged-in user exists; otherwise a toast says no one is logged in.
                    finishLoginSuccess(activity, userBean, gameLoginCallBack);
                    //addBindView
                    if (UserManager.getInstance().isUserLogin()) {
                        BindAccountPresenter.getInstance().initView(activity);
                        BindAccountPresenter.getInstance().showBindAccountDialog();
                    } else {
                        Toast.makeText(activity, SeaResUtil.getString("lt_android_no_login_msg"), Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
            }, new SingleCall() {
                @Override
                public void call(Object obj) //弹窗关闭的回调
                {
                    finishLoginSuccess(activity, userBean, gameLoginCallBack);
                }
            }, new SingleCall() {
                @Override
                public void call(Object obj) //弹窗消失的回调
                {
                    finishLoginSuccess(activity, userBean, gameLoginCallBack);
                }
            });
        } else {
            finishLoginSuccess(activity, userBean, gameLoginCallBack);
        }
    }


    /**
     * 完成登录成功并回调
     *
     * @param activity
     * @param userBean
     * @param gameLoginCallBack
     */
    private void finishLoginSuccess(Activity activity, UserBean userBean, final OptCallBack gameLoginCallBack) {
        // Clears the progress bar and the whole dialog stack, then sends the user's JSON through
        // CommonFilter to the callback. After that it reports the result, sends any saved birth
        // reports again, posts a Login_Success event and shows the welcome bar.
        try {
            ProgressUtil.dismiss();
            DialogStack.getInstance().clear();
            if (gameLoginCallBack != null) {
                String callBackMessage = CommonFilter.getInstance().loginCallBackFilter(GsonUtil.toJson(userBean));
                gameLoginCallBack.onComplete(callBackMessage);
                MLog.d(callBackMessage);
            }
            ShushuLogHelper.getInstance().doSdkLoginResultReport("成功");
            ShushuLogHelper.getInstance().doSwitchAccountChangeReport();
            // Saved birth reports are sent again here, once a user is logged in.
            resendFailedBirthReports(activity);
            LoginBean loginBean = new LoginBean();
            loginBean.setUserBean(userBean);

            MBusEvent<LoginBean> loginBeanMBusEvent = new MBusEvent<>();
            loginBeanMBusEvent.setMsgType("Login_Success");
            loginBeanMBusEvent.setData(loginBean);
            MBus.getDefault().post(loginBeanMBusEvent);

            String nickName = userBean.getNickName();
            // A blank nickname falls back to the guest label for guests or to the userId for other
            // users, so the welcome bar always has a name to show.
            if (TextUtils.isEmpty(nickName)) {
                if ("1".equals(userBean.getIsGuest())) {
                    nickName = SeaResUtil.getString("lt_login_common_account_center_guest");
                } else {
                    nickName = userBean.getUserId();
                }
            }
            MLog.d("ChannelLoginResultProcess_finishLoginSuccess_welcomeBar: " + userBean.getNickName());
            new WelcomeBar(activity).show(nickName);

        } catch (Exception e) {
            MLog.e(e);
            gameLoginCallBack.onError(e);
        }
    }

    /**
     * 释放ProgressBar 构建失败消息
     *
     * @param status
     * @param memo
     * @param gameLoginCallBack
     */

    public void loginFailNotify(String status, String memo, OptCallBack gameLoginCallBack) {
        // Passes an empty channel name, so the stored login channel type is left unchanged.
        loginFailNotify("", status, memo, gameLoginCallBack);
    }

    public void loginFailNotify(String channelName, String status, String memo, OptCallBack gameLoginCallBack) {
        // The progress bar is dismissed and the failure is reported before the null check, so
        // these happen even with no callback. For example, status -3 and memo X are reported as
        // "登录失败[-3]:X".
        ProgressUtil.dismiss();

        try {
            if (!PreCheck.isAnyBlankOrNull(channelName)) {
                SdkConfigManager.getInstance().setLoginChannelType(channelName);
            }
        } catch (Exception ex) {
            MLog.e(ex);
        }

        String strLoginResult = String.format("登录失败[%s]:%s", status, memo);
        ShushuLogHelper.getInstance().doSdkLoginResultReport(strLoginResult);
        if (gameLoginCallBack == null) {
            return;
        }
        try {
            // The callback receives a LoginBackBean as JSON holding only status and memo; if
            // building or sending it throws, onError is called instead.
            LoginBackBean resultBean = new LoginBackBean();
            resultBean.setStatus(status);
            resultBean.setMemo(memo);
            String callBackMessage = GsonUtil.toJson(resultBean);
            MLog.d(callBackMessage);
            gameLoginCallBack.onComplete(callBackMessage);
        } catch (Exception e) {
            gameLoginCallBack.onError(e);
            MLog.e(e);
        }
    }


    //是否已经弹出过生日的
    private boolean isBirthYearChooseExist(String userId) {
        try {
            // The flag is stored per user under "birth_year_" plus the userId; a KV error counts
            // as "not shown".
            return KVUtil.getKVService().getDefaultKV().getBoolean("birth_year_" + userId);
        } catch (Exception ex) {
            MLog.e(ex);
        }
        return false;
    }

    /**
     * 是否需要弹窗的选择
     *
     * @param cmtBirth
     * @return
     */
    private boolean isNeedOpenBirthYearView(String cmtBirth) {

        //1，已经上报的就不需要弹窗
        if (!PreCheck.isAnyBlank(cmtBirth) && "1".equals(cmtBirth)) {
            // An already reported birth year needs no dialog. Otherwise the config's
            // comma-separated language list decides: "all" or an exact match with the current
            // language opens it. For example, "en,th" with current "th" gives true, while "en"
            // with current "en-US" gives false.
            return false;
        }

        boolean needOpen = false;
        //2，配置支持语言
        try {
            BirthyearConfig birthyearConfig = ConfigService.getService().getConfigInfo().getBirthyearConfig();
            // A missing config, a blank language list or a blank current language all give false.
            if (birthyearConfig == null) {
                MLog.d("birthyear 配置为空，暂不开启");
                return false;
            }

            String language = birthyearConfig.getLanguage();
            if (PreCheck.isAnyBlank(language)) {
                return false;
            }

            String[] languageList = language.split(",");
            String currentLanguage = LocalizationLanguageUtil.getInstance().getCurrentLanguage();

            if (languageList != null && languageList.length > 0 && !PreCheck.isAnyBlank(currentLanguage)) {

                for (String tempLanguage : languageList) {
                    if ("all".equals(tempLanguage)) {
                        needOpen = true;
                        break;
                    }

                    if (currentLanguage.equals(tempLanguage)) {
                        needOpen = true;
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            MLog.e(ex);
            needOpen = false;
        }


        return needOpen;
    }


    /**
     * 上报出生日期/年龄段
     */
    private void addBirthReport(final Activity activity, final int year, final UserBean userBean) {

        try {

            // The report goes to the addBirth path on the login domain; the parameters come from
            // AddBirthReportUtils using the chosen year as text.
            String url = mLoginDomain + "/login/addBirth.do";

            Map<String, String> params = AddBirthReportUtils.getAddBirthReportParams(activity, year + "", userBean);
            if (params != null) {
                // The parameters are kept as JSON so that a failed report can be saved and sent
                // again later by resendFailedBirthReports.
                final String paramJson = new Gson().toJson(params);

                AddBirthReportUtils.getInstance().report(url, params, new SingleCall<String>() {
                    @Override
                    public void call(String obj) {
                        //云端返回上报成功
                        if (!PreCheck.isAnyBlank(obj) && obj.contains("success")) {
                            // A reply counts as successful only if it contains "success"; a blank
                            // or other reply saves the parameters for a later attempt.
                            MLog.d("年龄上报推送成功");
                        } else {
                            //上报失败本地缓存待补报
                            AddBirthReportUtils.getInstance().saveFailData(paramJson);
                        }

                    }
                });

            } else {
                MLog.d("上报addBirth失败，params=null");
            }
        } catch (Exception exception) {
            MLog.e(exception);
        }
    }

    /**
     * Sends again each birth report that was saved when it failed; one that fails again is saved
     * again.
     */
    private void resendFailedBirthReports(Activity activity) {
        List<String> failData = AddBirthReportUtils.getInstance().getFailData(activity);
        if (failData == null) {
            return;
        }
        // The saved list is cleared before sending, so reports that fail again are saved again by
        // their callbacks rather than added to old entries.
        AddBirthReportUtils.getInstance().cleanFailData();
        for (String paramJson : failData) {
            Map<String, String> params = GsonUtil.gson().fromJson(paramJson, new TypeToken<Map<String, String>>() {
            }.getType());
            AddBirthReportUtils.getInstance().report(mLoginDomain + "/login/addBirth.do", params, result -> {
                if (PreCheck.isAnyBlank(result) || !result.contains("success")) {
                    AddBirthReportUtils.getInstance().saveFailData(paramJson);
                }
            });
        }
    }

    /**从原渠道进行验证
     * @param activity
     * @param lUrl
     * @param tempMap
     * @param nickname
     * @param channelType
     * @param thirdImageUrl
     * @param callBack
     */
    public void loginVerify(final Activity activity,
                            String lUrl,
                            Map<String, String> tempMap,
                            String nickname,
                            String channelType,
                            String thirdImageUrl,
                            OptCallBack callBack) {
        // Stores the channel type before checking anything, so it is set even when the request
        // fails. A null parameter map fails with -3 [-701].
        MLog.d("登录校验" + tempMap);
        //将登录渠道存入配置中
        try {
            SdkConfigManager.getInstance().setLoginChannelType(channelType);
        } catch (Exception ex) {
            MLog.e(ex);
        }

        if (tempMap == null) {
            loginFailNotify("-3", SeaResUtil.getString("lt_android_data_format_msg") + "[-701]", callBack);
            return;
        }
        String uUrl = lUrl;
        final Map<String, String> lMap = tempMap;
        final String areaCode = PhoneUtil.getUserArea();
        final String serial = PhoneUtil.getUniqueSerial(activity);
        final String channelNo = mChannelNo;
        String tcode = "";
        String strsecret = "";

        // Area, game, channel number, serial and media are written into the caller's map itself,
        // and the same map is passed back to handlerChannelLoginResult.
        lMap.put("area", areaCode);
        lMap.put("game", mGame);
        lMap.put("channelNo", channelNo);
        lMap.put("serial", serial);
        lMap.put("media", ConfigService.getService().getGameInfo().getMedia());

        // lUrl is a path under the login domain. It is kept unchanged for the reply handler, so a
        // retry after restoring the account adds the domain again from the path.
        uUrl = mLoginDomain + lUrl;

        // With isNew "1", the request is posted as JSON and carries a sign built from the area,
        // channel, game, secret and token. Other requests use a plain post without a sign.
        if ("1".equals(String.valueOf(lMap.get("isNew")))) //新的请求方式
        {
            //获取token
            tcode = String.valueOf(lMap.get("token"));
            // A blank token or secret becomes an empty string before signing.
            if (PreCheck.isAnyBlankOrNull(tcode)) {
                tcode = "";
            }
            //获取secret
            strsecret = String.valueOf(lMap.get("secret"));
            if (PreCheck.isAnyBlankOrNull(strsecret)) {
                strsecret = "";
            }

            String signStr = SignUtil.getLoginAuthSign(AesUtil.G1(), areaCode, channelNo,
                                                       mGame, strsecret, tcode);
            lMap.put("sign", signStr);

            // Both kinds of request allow 15 for the timeout and may fall back to backup domains.
            // A network error fails with -3; the two kinds use [-702] and [-703].
            HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().postJson().url(uUrl).setTimeout(15).addParams(lMap), new StringCallback() {
                @Override
                public void onError(Throwable e, long statusCode) {
                    String showMsg = SeaResUtil.getString("lt_android_network_abnormal_msg") + "[-702]:" + statusCode;
                    loginFailNotify("-3", showMsg, callBack);
                }

                @Override
                public void onResponse(String response, long statusCode, double progress, double speed) {
                    // Any reply, whatever its HTTP status, goes to handlerChannelLoginResult,
                    // which decides from its JSON body.
                    handlerChannelLoginResult(activity, lUrl, lMap, response, nickname, channelType, thirdImageUrl,callBack);
                }
            });
        } else //比较老的请求方式
        {
            HttpNetHelper.getInstance().supportBackupDomainsRequestForBusiness(HttpManager.getInstanse().httpRequest().post().url(uUrl).setTimeout(15).addParams(lMap), new StringCallback() {
                @Override
                public void onError(Throwable e, long statusCode) {
                    String showMsg = SeaResUtil.getString("lt_android_network_abnormal_msg") + "[-703]" + statusCode;
                    loginFailNotify("-3", showMsg, callBack);
                }

                @Override
                public void onResponse(String response, long statusCode, double progress, double speed) {
                    handlerChannelLoginResult(activity, lUrl, lMap, response, nickname, channelType,thirdImageUrl, callBack);
                }
            });
        }
    }

}
