/*
 * Works out the language code the SDK should use. A code saved earlier by the localization plugin
 * wins. Otherwise the device locale is mapped to a code: Chinese is split into region variants,
 * Portuguese into Brazil or plain, and every other language is reduced to its language part.
 * Errors are logged, and an empty string is returned instead.
 */
package com.melleria.sdk.utils;

import android.content.Context;
import android.os.Build;

import com.melleria.base.utils.PreCheck;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.PlugRouter;

import java.util.Locale;

/**
 * 语言工具类
 */

public class LanguageUtil {

    /**
     * 获取语言code 上次未设置过则跟随系统
     */
    public static String getLanguageCode(Context context) {
        // An empty saved code, including one lost to an error in the plugin call, falls back to
        // the system locale.
        String languageCode = getLastTimeLanguageCode(context);
        if (PreCheck.isAnyBlank(languageCode)) {
            languageCode = getSdkSysLanguageCode(context);
        }
        return languageCode;
    }

    public static String getSdkSysLanguageCode(Context context) {
        //根据系统语言得出语言code
        String languageCode = "";
        // A null context gives "" straight away, so getLanguageCode can return an empty code.
        if(context == null){
            MLog.e("LanguageUtil | context不能为空");
            return "";
        }
        try {
            Locale locale = null;
            // From Android 7.0 on, the first entry of the locale list is used. Older versions use
            // the single configured locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }
            if (locale != null) {
                // Country may be empty. For example, a bare Chinese locale gives "zh-", and
                // English (US) gives "en-us" after lowercasing.
                String lang = locale.getLanguage() + "-" + locale.getCountry();
                if (!PreCheck.isAnyBlank(lang)) {
                    lang = lang.toLowerCase();
                    MLog.d("LanguageUtil | 获取系统语言转小写:" + lang);
                    if (lang.startsWith("zh")) {
                        //简体中文可能表现为 zh-cn、zh(无国家时为 "zh-")或 script 为 Hans
                        String scriptLanguage = java.util.Locale.getDefault().getScript();
                        MLog.d("LanguageUtil | script:" + scriptLanguage);
                        // Mainland China is checked first. "zh-hk" with Hans script becomes zh-CN,
                        // and Chinese with an unlisted region, such as "zh-tw", becomes zh-TW.
                        if (lang.contains("-cn") || "zh-".equals(lang) || "Hans".equals(scriptLanguage)) {
                            languageCode = "zh-CN";
                        } else if (lang.contains("hk")) {
                            languageCode = "zh-HK";
                        } else if (lang.contains("mo")) {
                            languageCode = "zh-MO";
                        } else if (lang.contains("sg")) {
                            languageCode = "zh-SG";
                        } else {
                            languageCode = "zh-TW";
                        }
                    } else if (lang.startsWith("pt")) {
                        // Only "pt-br" keeps its region. "pt-pt" and a bare "pt-" both become
                        // "pt".
                        if ("pt-br".equals(lang)) {
                            languageCode = "pt-BR";
                        } else {
                            languageCode = "pt";
                        }
                    } else {
                        // Keeps the language part: "en-us" gives "en", and "fr-" gives "fr".
                        String[] languages = lang.split("-");
                        if (languages != null && languages.length > 0) {
                            languageCode = languages[0];
                        }
                    }
                }
            }
        } catch (Exception e) {
            MLog.e("LanguageUtil | getSdkSysLanguageCode_error:", e);
        }
        MLog.d("LanguageUtil | langCode:" + languageCode);
        return languageCode;
    }

    /**
     * 获取上次设置的语言
     */
    public static String getLastTimeLanguageCode(Context context) {
        String languageCode = "";
        try {
            // The plugin's reply is turned into a string. A blank reply keeps "", and an exception
            // is logged and also gives "".
            String rs = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "getLastTimeLanguageCode"));
            if (!PreCheck.isAnyBlankOrNull(rs)) {//如果能拿到值
                languageCode = rs;
            }
        } catch (Exception e) {
            MLog.e("LanguageUtil_getLastTimeLanguageCode_error:", e);
        }
        return languageCode;
    }



}
