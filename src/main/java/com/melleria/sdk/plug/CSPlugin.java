/*
 * Opens a mail app addressed to the help e-mail, but only when SdkConfigManager allows customer
 * service. It uses the Activity kept by init.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melleria.sdk.global.SdkConfigManager;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

/**
 * Customer service: an e-mail to the help address, where the settings offer customer service.
 */
@APlug
public class CSPlugin extends Plug {

    private Activity mActivity;

    @Override
    public void init(Context context) {
        // The context is cast to Activity, so init with any other Context throws
        // ClassCastException.
        mActivity = (Activity) context;
    }

    @APlugFunc
    public void showServiceCenter() {
        if (!SdkConfigManager.getInstance().isSupportCustomerService()) {
            MLog.d("CSPlugin | customer service is switched off");
            return;
        }
        try {
            Uri mail = Uri.parse("mailto:" + SdkConfigManager.getInstance().getHelperEmail());
            // ACTION_SENDTO with a mailto URI matches only mail apps. If none is installed,
            // startActivity throws and the catch logs it.
            mActivity.startActivity(new Intent(Intent.ACTION_SENDTO, mail));
        } catch (Exception e) {
            MLog.e("CSPlugin | no mail app", e);
        }
    }
}
