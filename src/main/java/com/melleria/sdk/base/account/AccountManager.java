package com.melleria.sdk.base.account;

import android.app.Activity;
import android.net.Uri;

import com.melleria.base.utils.PreCheck;
import com.melleria.base.utils.StringUtil;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.overseaui.SdkWebActivity;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.melleria.sdk.utils.SeaResUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.plug.PlugRouter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * The account steps that the login paths share: guest login, an account being deleted, a login
 * area limit and a banned account.
 */
public class AccountManager {

    private static final AccountManager INSTANCE = new AccountManager();

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /**
     * Guest login with the stored guest account, or a new one; isBinding as in
     * OverseaGuestLoginPlugin.
     */
    public void guestLogin(OptCallBack callBack, boolean isBinding) {
        PlugRouter.getRouter().executeSDKFuncAsync(callBack, "OverseaGuestLoginPlugin", "guestLoginNoBean", isBinding);
    }

    /**
     * The account is being deleted, leftTime seconds from now. Continuing opens the page that
     * cancels the deletion (given loginAccess) and calls onCancelPageClosed when that screen
     * closes; declining or closing fails the login with 11000.
     */
    public void actionDeletingAccount(Activity activity, String loginAccess, String leftTime, OptCallBack callBack,
                                      SingleCall onCancelPageClosed) {
        String leftDays = new BigDecimal(leftTime).divide(BigDecimal.valueOf(86400), 0, RoundingMode.CEILING).toPlainString();
        OverseaShowTipDialogManager.getInstance().showDeletingAccount(activity, leftDays, new OverseaShowTipDialogManager.DClickListener() {
            @Override
            public boolean left() {
                deletingDeclined(callBack);
                return false;
            }

            @Override
            public boolean right() {
                String url = PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getCancelDestroyAccountUrl")
                        + "?loginAccess=" + Uri.encode(loginAccess);
                SdkWebActivity.start(activity, url, onCancelPageClosed);
                return false;
            }
        }, value -> {
            DialogStack.getInstance().pop(activity);
            deletingDeclined(callBack);
        });
    }

    private static void deletingDeclined(OptCallBack callBack) {
        ChannelLoginResultProcess.getInstance().loginFailNotify("11000", SeaResUtil.getString("lt_tips_deleting_account_title"), callBack);
    }

    /**
     * Login is not available in the user's area: a dialog with the account id ("userId", else
     * "sid") that can open the mainland check page.
     */
    public void loginAreaStint(Activity activity, Map<String, ?> loginInfo) {
        String userId = StringUtil.getString(loginInfo.get("userId"));
        if (PreCheck.isAnyBlankOrNull(userId)) {
            userId = StringUtil.getString(loginInfo.get("sid"));
        }
        OverseaShowTipDialogManager.getInstance().showLoginAreaStint(activity, userId, new OverseaShowTipDialogManager.DClickListener() {
            @Override
            public boolean left() {
                SdkWebActivity.start(activity, SdkConfigManager.getInstance().getMainlandCheckUrl(), null);
                return false;
            }

            @Override
            public boolean right() {
                return false;
            }
        });
    }

    /**
     * The account is banned: the login fails with 10003 and the ban dialog offers customer
     * service.
     */
    public void accountStopUse(Activity activity, OptCallBack callBack) {
        ChannelLoginResultProcess.getInstance().loginFailNotify("10003", SeaResUtil.getString("lt_tips_ban_login_content"), callBack);
        OverseaShowTipDialogManager.getInstance().showBanLoginForViolationRecharge(activity, new OverseaShowTipDialogManager.DClickListener() {
            @Override
            public boolean left() {
                PlugRouter.getRouter().executeSDKFuncSync("CSPlugin", "showServiceCenter");
                return false;
            }

            @Override
            public boolean right() {
                return false;
            }
        });
    }
}
