package com.melleria.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.melleria.sdk.plug.pay.GooglePlayPay;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.eventbus.MBus;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

/**
 * The game's pay functions, called without a plug name, on the GooglePlayPay of the game activity.
 */
@APlug
public class OverseaPayPlugin extends Plug {

    private GooglePlayPay mGooglePlayPay;

    @Override
    public void init(Context context) {
        mGooglePlayPay = new GooglePlayPay((Activity) context);
    }

    /**
     * Pays for one product; json holds userId, zoneId, money, currency, notifyUri, orderId, roleId,
     * roleName, productId, productName and extInfo. The callback gets the result's JSON.
     */
    @APlugFunc
    public void pay(OptCallBack callBack, String json) {
        mGooglePlayPay.pay(callBack, json);
    }

    /**
     * The Play details of the products in the JSON list of ids; unknown ids are left out.
     */
    @APlugFunc
    public void getProductByIds(OptCallBack callBack, String idListJson) {
        mGooglePlayPay.getProductDetails(callBack, idListJson);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mGooglePlayPay != null) {
            mGooglePlayPay.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Ends the activity's GooglePlayPay, which then hears no more pay events.
     */
    @Override
    public void onDestroy() {
        if (mGooglePlayPay != null) {
            mGooglePlayPay.onDestroy();
            MBus.getDefault().unregister(mGooglePlayPay);
            mGooglePlayPay = null;
        }
    }
}
