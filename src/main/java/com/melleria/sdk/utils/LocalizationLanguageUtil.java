/*
 * A singleton facade over the "LocalizationPlugin". Each method calls
 * PlugRouter.executeSDKFuncSync with the plugin method of the same name and passes its arguments
 * through. The string getters turn the reply into text and give "" when it is blank or null.
 * Setters and the callback methods return nothing. Only getText catches exceptions, so an error in
 * any other method reaches the caller.
 */
package com.melleria.sdk.utils;

import android.content.Context;

import com.melleria.base.utils.PreCheck;
import com.mtl.framework.callback.SingleCall;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.PlugRouter;

/**
 * 国际化
 * 操作封装类
 *
 */

public class LocalizationLanguageUtil {

    private static class LocalizationLanguageUtilHolder {
        private static final LocalizationLanguageUtil INSTANCE = new LocalizationLanguageUtil();
    }

    public static LocalizationLanguageUtil getInstance() {
        return LocalizationLanguageUtil.LocalizationLanguageUtilHolder.INSTANCE;
    }

    private LocalizationLanguageUtil() {
    }

    /**
     * 切换设置语言
     *
     * @param context  上下文
     * @param language 语言
     * @param callback 回调
     */
    public void switchLanguage(Context context, String language, SingleCall<String> callback) {
        // The result is delivered through the callback, not returned.
        PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "switchLanguage",
                context, language, callback);
    }

    public void getLanguageCodeList(SingleCall<String> callback) {
        PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "getLanguageCodeList", callback);
    }

    public String getSystemLanguage() {
        // The reply goes through String.valueOf before the blank-or-null check, so a missing
        // result becomes "".
        String rs = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "getSystemLanguage"));
        rs = PreCheck.isAnyBlankOrNull(rs) ? "" : rs;
        return rs;
    }

    public String getCurrentVersion(String language) {
        String rs = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "getCurrentVersion", language));
        rs = PreCheck.isAnyBlankOrNull(rs) ? "" : rs;
        return rs;
    }

    /**
     * 获取当前语言
     */
    public String getCurrentLanguage() {
        String rs = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "getCurrentLanguage"));
        rs = PreCheck.isAnyBlankOrNull(rs) ? "" : rs;
        return rs;
    }

    /**
     * 根据key 获取语言包中的文案
     */
    public String getText(String key) {
        String languageText = "";
        try {
            // Any failure, or a blank reply for the key, gives "".
            String rs = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "getText", key));
            if (!PreCheck.isAnyBlankOrNull(rs)) {
                languageText = rs;
            }
        } catch (Exception e) {
            MLog.e("LocalizationLanguageUtil_getText_error:", e);
        }
        return languageText;
    }

    public String getFirstPrivacyLanguageCode() {
        // The first-privacy getters and setters store and read a language code, a version and an
        // info JSON string, all through the plugin.
        String rs = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "getFirstPrivacyLanguageCode"));
        rs = PreCheck.isAnyBlankOrNull(rs) ? "" : rs;
        return rs;
    }

    public void setFirstPrivacyLanguageCode(String languageCode) {
        PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "setFirstPrivacyLanguageCode", languageCode);
    }

    public String getFirstPrivacyLanguageVersion() {
        String rs = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "getFirstPrivacyLanguageVersion"));
        rs = PreCheck.isAnyBlankOrNull(rs) ? "" : rs;
        return rs;
    }

    public void setFirstPrivacyLanguageVersion(String languageVersion) {
        PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "setFirstPrivacyLanguageVersion", languageVersion);
    }

    public String getFirstPrivacyInfo() {
        String rs = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "getFirstPrivacyInfo"));
        rs = PreCheck.isAnyBlankOrNull(rs) ? "" : rs;
        return rs;
    }

    public void setFirstPrivacyInfo(String privacyInfoJson) {
        PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "setFirstPrivacyInfo", privacyInfoJson);
    }
}
