package com.melleria.sdk.utils;

import com.melleria.base.utils.PreCheck;
import com.mtl.framework.plug.PlugRouter;

/**
 * The SDK's texts in the current language, from LocalizationPlugin's language packs.
 */
public class SeaResUtil {

    public static String getString(String key) {
        return LocalizationLanguageUtil.getInstance().getText(key);
    }

    /**
     * The text for a server status, or "" when there is none.
     */
    public static String getErrorCodeString(String status) {
        Object text = PlugRouter.getRouter().executeSDKFuncSync("LocalizationPlugin", "getErrorCodeString", status);
        return text == null || PreCheck.isAnyBlank(String.valueOf(text)) ? "" : String.valueOf(text);
    }
}
