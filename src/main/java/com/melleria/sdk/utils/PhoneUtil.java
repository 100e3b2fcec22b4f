/*
 * Gathers device facts for reports: the build serial, OS version and model, the Wi-Fi MAC as
 * colon-separated hex, the Android id, the language and the region. getUniqueSerial gives a hashed
 * id that stays the same across calls. When no Android id exists, it falls back to a random UUID
 * kept in the default key-value store.
 */
package com.melleria.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.MD5Util;
import com.melleria.base.utils.PreCheck;
import com.mtl.framework.log.MLog;

import java.net.NetworkInterface;
import java.util.Locale;
import java.util.UUID;

/**
 * Device values.
 */
public class PhoneUtil {

    @SuppressLint("HardwareIds")
    public static String getSerialno() {
        return Build.SERIAL;
    }

    /**
     * The Wi-Fi interface's hardware address, e.g. "02:00:00:00:00:00", or "" when there is none.
     */
    public static String getMac(Context context) {
        try {
            // Only the interface named wlan0 is read. When it is absent or has no hardware
            // address, the result is the empty string.
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address == null) {
                return "";
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : address) {
                // Each byte prints as two lowercase hex digits, with a colon before every byte but
                // the first. Formatter treats a negative byte as unsigned, so -1 gives ff.
                mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02x", b));
            }
            return mac.toString();
        } catch (Exception e) {
            MLog.e(e);
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings can return null, which becomes the empty string so callers always get a
        // non-null value.
        return androidId == null ? "" : androidId;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceMODEL() {
        return Build.MODEL;
    }

    /**
     * A stable id of this device: the MD5 of its Android id, or of an id made once and kept.
     */
    public static String getUniqueSerial(Context context) {
        String androidId = getAndroidId(context);
        // A blank Android id triggers the fallback. The stored id is read first, and only when
        // none is stored is a UUID made and saved, so later calls hash the same value.
        if (PreCheck.isAnyBlank(androidId)) {
            androidId = KVUtil.getKVService().getDefaultKV().getString("unique_serial", "");
            if (PreCheck.isAnyBlank(androidId)) {
                androidId = UUID.randomUUID().toString();
                KVUtil.getKVService().getDefaultKV().putString("unique_serial", androidId);
            }
        }
        return MD5Util.getMd5(androidId);
    }

    public static String getLanguage(Context context) {
        return LanguageUtil.getLanguageCode(context);
    }

    /**
     * "0" on a device set to mainland China, "1" otherwise.
     */
    public static String getUserArea() {
        return "CN".equals(Locale.getDefault().getCountry()) ? "0" : "1";
    }
}
