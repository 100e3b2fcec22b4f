/*
 * Runs the account-binding flow: shows a dialog of login plugins, starts a bind for the type the
 * user picks, and turns the SDK result into a game callback, a toast and an analytics report. It
 * is a process-wide singleton, so the activity, dialog, game callback and cached language values
 * are shared by every caller. initView must run before showBindAccountDialog, because it stores
 * the activity and builds the dialog that is pushed. startBind sends the request asynchronously,
 * and every result comes back through the one mSDKBindCallback field.
 */
package com.melleria.sdk.presenter;

import android.app.Activity;
import android.widget.Toast;

import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.overseaui.base.DialogStack;
import com.melleria.sdk.overseaui.dialog.AccountConnectDialog;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
import com.melleria.sdk.utils.ShushuLogHelper;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.PlugRouter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BindAccountPresenter {
    /**
     * Read and written under double-checked locking in getInstance; volatile makes sure other
     * threads see a fully built instance.
     */
    private static volatile BindAccountPresenter mInstance = null;
    private Activity mActivity;
    private AccountConnectDialog mAccountConnectDialog;
    private String mCurrentLanguageCode;
    private String mCurrentLanguageVersion;
    /**
     * Optional game-side listener. It is replaced on each setGameBindAccountCallback call and gets
     * the raw result string on success and on failure.
     */
    private OptCallBack mGameBindCallback;
    /**
     * Shared by every startBind call. It reads the outcome from the JSON "status" field and always
     * forwards the unparsed result, not the map.
     */
    private OptCallBack mSDKBindCallback = new OptCallBack() {
        @Override
        public void onComplete(Object result, Object... customed) {
            MLog.d("绑定结果：" + result);
            Map<String, Object> resultMap = GsonUtil.fromJson(String.valueOf(result), Map.class);
            // If the result does not parse or has no "status" key, this callback does nothing: no
            // game callback, no toast and no report.
            if (resultMap != null && resultMap.containsKey("status")) {
                // Status is compared through String.valueOf, so only a value whose text is exactly
                // "1" counts as success.
                if ("1".equals(String.valueOf(resultMap.get("status")))) {
                    if (mGameBindCallback != null) {
                        mGameBindCallback.onComplete(String.valueOf(result));
                    }
                    bindAccountReport("BindAccount_Success", "绑定账号成功", resultMap);
                } else {
                    String errorMessage = String.valueOf(resultMap.get("message"));
                    if (!PreCheck.isAnyBlankOrNull(errorMessage)) {
                        // Uses the activity stored by initView, so a failure toast needs initView
                        // to have run first.
                        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    if (mGameBindCallback != null) {
                        mGameBindCallback.onComplete(String.valueOf(result));
                    }
                    bindAccountReport("BindAccount_Fail", "绑定账号失败", resultMap);
                }
            }
        }

        @Override
        public void onError(Throwable paramThrowable) {
            MLog.e("个人中心绑定账号失败", paramThrowable);
            if (mGameBindCallback != null) {
                mGameBindCallback.onError(paramThrowable);
            }
            // A thrown error carries no server map, so a fixed errorMessage is reported in its
            // place.
            Map<String, Object> params = new HashMap<>();
            params.put("errorMessage", "exception[-501]");
            bindAccountReport("BindAccount_Fail", "绑定账号失败", params);
        }
    };

    public static BindAccountPresenter getInstance() {
        if (mInstance == null) {
            synchronized (BindAccountPresenter.class) {
                if (mInstance == null) {
                    mInstance = new BindAccountPresenter();
                }
            }
        }
        return mInstance;
    }

    private BindAccountPresenter() {
    }

    /**
     * Builds a new dialog from the current login plugins and logged-in user, replacing any earlier
     * one. Call it again after the user or activity changes.
     */
    public void initView(Activity activity) {
        mActivity = activity;
        Set<Plug> loginTypeSet = PlugRouter.getRouter().getPlugsByCategory("LOGIN_CATEGORY");
        UserBean userBean = UserManager.getInstance().getLoginUser();
        mAccountConnectDialog = new AccountConnectDialog(activity, loginTypeSet, userBean, "DIALOG_TYPE_BIND");
        mAccountConnectDialog.setItemClick(new SingleCall<Object>() {
            @Override
            public void call(Object msg) {
                startBind(String.valueOf(msg));
            }
        });
        mAccountConnectDialog.setCloseListener(new SingleCall() {
            @Override
            public void call(Object msg) {
                // Pops the activity captured when this listener was made, not whatever mActivity
                // holds later.
                DialogStack.getInstance().pop(activity);
            }
        });
    }

    public void showBindAccountDialog() {
        DialogStack.getInstance().push(mAccountConnectDialog, mActivity);
    }

    public void startBind(String type) {
        // Returns at once. The outcome is delivered later to mSDKBindCallback.
        PlugRouter.getRouter().executeSDKFuncAsync(mSDKBindCallback, type, "doSdkBindAccount");
    }

    public void setGameBindAccountCallback(OptCallBack gameBindCallback) {
        mGameBindCallback = gameBindCallback;
    }

    private void bindAccountReport(String errorName, String msg, Map<String, Object> params) {
        // 附带上报语言 code 与语言版本 version
        try {
            // Language data is fetched only while the code is blank. Once a code is cached, the
            // version is never fetched again.
            if (PreCheck.isAnyBlankOrNull(mCurrentLanguageCode)) {
                mCurrentLanguageCode = LocalizationLanguageUtil.getInstance().getCurrentLanguage();
                mCurrentLanguageVersion = LocalizationLanguageUtil.getInstance().getCurrentVersion(mCurrentLanguageCode);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        // The caller's map is changed in place, so the parsed result map also gains the two
        // language keys.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("languageCode", mCurrentLanguageCode);
        params.put("languageVer", mCurrentLanguageVersion);
        ShushuLogHelper.getInstance().bindAccountFuncReport("BindAccount", errorName, msg, params);
    }
}
