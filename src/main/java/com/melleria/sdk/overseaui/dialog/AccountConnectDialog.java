/*
 * Builds the bind-account dialog on top of OverseaTipsDialog. The constructor fills the content
 * with the user's id, then adds one button for each plug that passes canBind, labelled from the
 * language pack under "lt_account_connect_" plus the plug's name. The item listener is read at
 * press time, so setItemClick may be called after construction.
 */
package com.melleria.sdk.overseaui.dialog;

import android.app.Activity;

import com.melleria.base.utils.StringUtil;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.utils.SeaResUtil;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Offers the login plugs that can bind the user's account (those with doSdkBindAccount), one
 * button each. A press closes the dialog and hands the plug's name to the item listener.
 */
public class AccountConnectDialog extends OverseaTipsDialog {

    private SingleCall<Object> mItemClick;

    public AccountConnectDialog(Activity activity, Set<Plug> loginTypes, UserBean userBean, String dialogType) {
        // Every XXX in the content text is replaced by the user's id; with id 1001, "Account XXX"
        // reads "Account 1001".
        super(activity, SeaResUtil.getString("lt_account_connect_title"),
                SeaResUtil.getString("lt_account_connect_content").replace("XXX", StringUtil.getString(userBean.getUserId())));
        for (Plug plug : loginTypes) {
            if (canBind(plug)) {
                String name = plug.getPlugName();
                addButton(SeaResUtil.getString("lt_account_connect_" + name), v -> {
                    // back() runs before the listener, so the dialog is already popped or
                    // dismissed when the plug's name is passed on.
                    back();
                    if (mItemClick != null) {
                        mItemClick.call(name);
                    }
                });
            }
        }
    }

    /**
     * Scans the plug's public methods, inherited ones included, for one named doSdkBindAccount
     * that carries APlugFunc; the first match returns true.
     */
    private static boolean canBind(Plug plug) {
        for (Method method : plug.getClass().getMethods()) {
            if ("doSdkBindAccount".equals(method.getName()) && method.isAnnotationPresent(APlugFunc.class)) {
                return true;
            }
        }
        return false;
    }

    public void setItemClick(SingleCall<Object> itemClick) {
        mItemClick = itemClick;
    }
}
