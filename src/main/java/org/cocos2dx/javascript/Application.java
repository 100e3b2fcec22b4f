package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.melleria.MelleRiaSdk;
import com.melleria.sdk.utils.PhoneUtil;
import com.mtl.framework.log.MLog;

/**
 * The app: starts the SDK and gives the page its device values.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppBackgroundManager.init(this);
        MelleRiaSdk.initOnApplication(this);
    }

    /**
     * The active network's type name, e.g. "WIFI" or "MOBILE", or "" when offline.
     */
    public String getNetwork() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        String network = info != null && info.isConnected() ? info.getTypeName() : null;
        return network == null ? "" : network;
    }

    /**
     * The IMEI where the system gives it to this app, else "".
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getImei() {
        try {
            String imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            MLog.e(e);
            return "";
        }
    }

    public String getAndroidId() {
        return PhoneUtil.getAndroidId(this);
    }

    public String getSerial() {
        String serial = PhoneUtil.getSerialno();
        return serial == null ? "" : serial;
    }
}
