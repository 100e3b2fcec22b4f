/*
 * Routes the game's account calls to the SDK's login, bind and web parts. init keeps the context
 * as an Activity, which showAccountCenter and showBindAccountView need. So init must come first
 * and must get an Activity, or the cast throws.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.content.Context;

import com.melleria.config.ConfigService;
import com.melleria.sdk.base.account.AccountManager;
import com.melleria.sdk.base.account.UserManager;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.constant.GlobalVariableHolder;
import com.melleria.sdk.overseaui.SdkWebActivity;
import com.melleria.sdk.presenter.BindAccountPresenter;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.PlugRouter;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's account functions, called without a plug name.
 */
@APlug
public class OverseaAccountPlugin extends Plug {

    private Activity mActivity;

    @Override
    public void init(Context context) {
        mActivity = (Activity) context;
    }

    /**
     * Auto login with the account that logged in last, else guest login.
     */
    @APlugFunc
    public void login(OptCallBack<Object> callBack) {
        // A remembered user goes asynchronously through OverseaAutoLoginPlugin's doSdkLogin, which
        // answers the same callback; with none, guest login answers it.
        UserBean autoLoginUser = UserManager.getInstance().getAutoLoginUser();
        if (autoLoginUser != null) {
            PlugRouter.getRouter().executeSDKFuncAsync(callBack, "OverseaAutoLoginPlugin", "doSdkLogin", autoLoginUser);
        } else {
            AccountManager.getInstance().guestLogin(callBack, false);
        }
    }

    /**
     * "1": no guest bind prompt after login; "2": as the silent login settings say.
     */
    @APlugFunc
    public void switchSilentLogin(String status) {
        GlobalVariableHolder.getInstance().setSilentLoginStatus(status);
    }

    @APlugFunc
    public void setBindAccountListener(OptCallBack<Object> callBack) {
        BindAccountPresenter.getInstance().setGameBindAccountCallback(callBack);
    }

    @APlugFunc
    public void showAccountCenter() {
        // The page address comes synchronously from CompanyentityPlugin's getDestroyAccountUrl and
        // is cast to String.
        SdkWebActivity.start(mActivity, (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getDestroyAccountUrl"), null);
    }

    @APlugFunc
    public void showBindAccountView() {
        // The dialog is built and shown on the UI thread; initView runs first so the presenter has
        // this activity before showBindAccountDialog.
        mActivity.runOnUiThread(() -> {
            BindAccountPresenter.getInstance().initView(mActivity);
            BindAccountPresenter.getInstance().showBindAccountDialog();
        });
    }

    @APlugFunc
    public String getMedia() {
        return ConfigService.getService().getGameInfo().getMedia();
    }

    /**
     * Hands the event on as a DATA-REPORT record, which DataReportExporter delivers to the plug
     * named (or, for "all", to every event plug).
     */
    @APlugFunc
    public void reportEvent(OptCallBack<Object> callBack, String plugName, String eventKey, String eventValue) {
        Map<String, String> event = new HashMap<>();
        event.put("plugName", plugName);
        event.put("eventKey", eventKey);
        event.put("eventValue", eventValue);
        MLog.d("DATA-REPORT", GsonUtil.toJson(event));
        // The callback completes right after logging, with the plug name, not after any delivery.
        callBack.onComplete(plugName);
    }
}
