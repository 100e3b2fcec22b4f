/*
 * Builds the address of the privacy policy or user agreement page, and answers a few yes/no
 * questions about the privacy flow, from the privacy and agent sections of the config service.
 * getPrivacyProtocolUrl chooses between a remote address and bundled asset pages under
 * html/localProtocols. The remote address comes from config or, failing that, from the
 * company-entity plugin. When the current language has no asset folder, the bundled pages fall
 * back to English. A local switch of "1" makes the remote address empty, which forces bundled
 * pages; an audit switch of "1" moves bundled pages into an audit subfolder. The class holds no
 * fields, so each call reads config and the plugin router again.
 */
package com.melleria.sdk.plug.utils;

import android.content.Context;
import android.os.Build;

import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.IConfig;
import com.melleria.config.entity.AgentConfig;
import com.melleria.config.entity.PrivacyConfig;
import com.melleria.sdk.utils.LocalizationLanguageUtil;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.PlugRouter;

public class PolicyUtil {

    /**
     * 根据当前页面语言获取用户隐私协议URL
     *
     * @param protocolType 1为隐私政策，否则为用户协议
     */
    public static String getPrivacyProtocolUrl(Context context, int protocolType) {
        String url;

        //开关：1为过审模式
        boolean isAuditSwitch = "1".equals(getIsAuditSwitch());

        String currentLanguage = LocalizationLanguageUtil.getInstance().getCurrentLanguage();
        // Any protocolType other than 1 (for example 0 or 2) selects the agreement page.
        String privacyUri = protocolType == 1 ? "privacy" : "agreement";

        // A null or non-"gzone" plugin result leaves isGzone false and takes the normal path.
        String corporateName = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getCorporateName");
        boolean isGzone = "gzone".equals(corporateName);
        // With a protocol address, this branch ignores the SDK level, current language, audit
        // switch and agent id, and always points at the Vietnamese page ("user" rather than
        // "agreement"). Without one it takes the local pages below.
        if (isGzone && !PreCheck.isAnyBlankOrNull(getProtocolAddress())) {
            privacyUri = protocolType == 1 ? "privacy" : "user";
            return String.format("%s/%s-vi.html", getProtocolAddress(), privacyUri);
        }

        // Below API 24 the remote address is never consulted, so those devices always get bundled
        // pages.
        if (Build.VERSION.SDK_INT < 24) {
            url = getLocalUrl(context, currentLanguage, isAuditSwitch, privacyUri);
            MLog.d("==========使用本地配置1==========" + url);
        } else {
            String protocolAddress = getProtocolAddress();
            // getProtocolAddress returns an empty string when the config's local switch is "1",
            // which routes to the bundled pages in the else branch.
            if (!PreCheck.isAnyBlankOrNull(protocolAddress)) {
                String agentId = getAgentId();
                if (PreCheck.isAnyBlankOrNull(agentId)) {
                    // Example: address ADDR, page "privacy", language "en" gives
                    // ADDR/privacy?lang=en&environment=sdk; with agent id 12 the next line gives
                    // ADDR/12/privacy?lang=en&environment=sdk.
                    url = String.format("%s/%s?lang=%s&environment=sdk", protocolAddress, privacyUri, currentLanguage);
                } else {
                    url = String.format("%s/%s/%s?lang=%s&environment=sdk", protocolAddress, agentId, privacyUri, currentLanguage);
                }
                MLog.d("==========使用线上配置==========" + url);
            } else {
                url = getLocalUrl(context, currentLanguage, isAuditSwitch, privacyUri);
                MLog.d("==========使用本地配置2==========" + url);
            }
        }
        return url;
    }

    /**
     * 获取本地URL，当前语言没有本地文件时使用英文
     */
    private static String getLocalUrl(Context context, String currentLanguage, boolean isAuditSwitch, String agreement) {

        String url;

        // Only the presence of a language folder directly under html/localProtocols is checked;
        // the audit folder and the page file itself are not looked up.
        boolean fileExists = isFileExists(context, currentLanguage);
        if (fileExists) {
            // Example: language "fr", audit on, page "privacy" gives the asset
            // html/localProtocols/audit/fr/privacy.html.
            url = isAuditSwitch ?
                    String.format("file:///android_asset/html/localProtocols/audit/%s/%s.html", currentLanguage, agreement)
                    :
                    String.format("file:///android_asset/html/localProtocols/%s/%s.html", currentLanguage, agreement);
        } else {
            url = isAuditSwitch ?
                    String.format("file:///android_asset/html/localProtocols/audit/en/%s.html", agreement)
                    :
                    String.format("file:///android_asset/html/localProtocols/en/%s.html", agreement);
        }
        return url;
    }

    /**
     * 获取协议地址
     */
    private static String getProtocolAddress() {
        // The empty string is what callers treat as "no remote address".
        String htmlUrl = "";

        // The plugin host is fetched first and is returned when the config has no privacy section
        // or the config lookup throws.
        String hostUrl = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getProtocolUrl");
        try {
            PrivacyConfig privacyConfig = ConfigService.getService().getConfigInfo().getPrivacyConfig();
            if (null != privacyConfig) {
                //使用本地配置
                if ("1".equals(privacyConfig.getShowLocalSwitch())) {
                    return htmlUrl;
                } else {
                    // A non-blank html URL from the config wins over the plugin host.
                    return PreCheck.isAnyBlankOrNull(privacyConfig.getHtmlUrl()) ? hostUrl : privacyConfig.getHtmlUrl();
                }
            }
        } catch (Exception e) {
            MLog.e(e);
        }

        return hostUrl;
    }

    /**
     * 获取审核模式开关
     */
    private static String getIsAuditSwitch() {
        // This lookup has no exception handling, so a failure in the config service reaches the
        // caller of getPrivacyProtocolUrl.
        PrivacyConfig privacyConfig = ConfigService.getService().getConfigInfo().getPrivacyConfig();
        if (null != privacyConfig) {
            return privacyConfig.getIsAuditSwitch();
        }

        // A null result makes the audit switch false.
        return null;
    }

    /**
     * get agentId
     */
    private static String getAgentId() {
        AgentConfig agentConfig = ConfigService.getService().getConfigInfo().getAgentConfig();
        if (null != agentConfig) {
            return agentConfig.getAgentId();
        }

        // A null agent id selects the address form without an agent segment.
        return null;
    }

    /**
     * 判断本地文件是否存在
     */
    private static boolean isFileExists(Context context, String currentLanguage) {
        boolean fileExist = false;
        try {
            // Entries one level deep are compared with the language code using exact,
            // case-sensitive equality.
            String[] list = context.getAssets().list("html/localProtocols");
            if (null != list && list.length > 0) {
                for (String fileName : list) {
                    if (fileName.equals(currentLanguage)) {
                        fileExist = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        return fileExist;
    }

    /**
     * 是否显示：不同意并退出选项
     */
    public static boolean isShowRefuseSwitch() {
        IConfig configInfo = ConfigService.getService().getConfigInfo();
        // The config info is null-checked here before it is used.
        PrivacyConfig privacyConfig = null == configInfo ? null : configInfo.getPrivacyConfig();

        if ((null != configInfo) && (null != privacyConfig)) {
            // The option is shown by default; only an explicit "0" hides it.
            return !"0".equals(privacyConfig.getRefuseSwitch());
        }

        return true;
    }

    /**
     * 是否需要检测隐私协议
     */
    public static boolean isNeedCheckPrivacy() {
        try {
            PrivacyConfig privacyConfig = ConfigService.getService().getConfigInfo().getPrivacyConfig();
            String checkLang = String.valueOf(privacyConfig.getCheckLanguage());

            if (PreCheck.isAnyBlankOrNull(checkLang)) {
                return false;
            }

            MLog.d("checkLang：" + checkLang);
            // Example: "en,all" matches every language through "all"; in "en, fr" the entry " fr"
            // keeps its space and so does not match "fr".
            String[] split = checkLang.split(",");
            String currentLanguage = LocalizationLanguageUtil.getInstance().getCurrentLanguage();
            if (null == split || split.length <= 0 || PreCheck.isAnyBlank(currentLanguage)) {
                return false;
            }
            for (String lang : split) {
                if ("all".equals(lang)) {
                    return true;
                }
                if (currentLanguage.equals(lang)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception, for example from a missing privacy config, makes the answer false.
            MLog.e(e);
        }

        return false;
    }

    /**
     * 是否强制显示本地隐私协议
     */
    public static boolean isShowLocalPolicy() {
        try {
            PrivacyConfig privacyConfig = ConfigService.getService().getConfigInfo().getPrivacyConfig();
            if (null != privacyConfig) {
                // The same switch makes getProtocolAddress return an empty address.
                return "1".equals(privacyConfig.getShowLocalSwitch());
            }
            return false;
        } catch (Exception e) {
            MLog.e(e);
            return false;
        }
    }

}
