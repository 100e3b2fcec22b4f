/*
 * Shows a short Toast at the top centre with the welcome text from the language pack.
 */
package com.melleria.sdk.overseaui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

import com.melleria.sdk.utils.SeaResUtil;

/**
 * The short welcome at the top of the screen after a login.
 */
public class WelcomeBar {

    private final Activity mActivity;

    public WelcomeBar(Activity activity) {
        mActivity = activity;
    }

    public void show(String nickName) {
        // Every XXX in the text is replaced by nickName, so with nickName "Ann" the placeholder
        // reads Ann.
        Toast toast = Toast.makeText(mActivity, SeaResUtil.getString("lt_welcome_bar").replace("XXX", nickName), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }
}
