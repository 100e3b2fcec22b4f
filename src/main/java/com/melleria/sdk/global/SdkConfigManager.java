/*
 * Holds process-wide SDK state (login user, channel, init time, language, flags, device info) and
 * answers feature switches read from the remote config. Callers get the one instance through
 * getInstance and then use plain setters and getters. The logged-in user bean sits in a static
 * field, while the other values live on that instance. The config readers fetch the config from
 * ConfigService on every call and use a fixed default for missing or blank values. They also catch
 * exceptions raised while reading the config, log them and return that same kind of default.
 */
package com.melleria.sdk.global;

import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.config.IConfig;
import com.melleria.config.entity.CustomerServiceConfig;
import com.melleria.config.entity.MainlandInterceptConfig;
import com.melleria.sdk.bean.DeviceInfoBean;
import com.melleria.sdk.bean.UserBean;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.PlugRouter;

/**
 * SdkConfigManager 配置
 * 单例模式
 */
public class SdkConfigManager {

    /**
     * 登录 - 登录账号信息数据对象
     */
    private static UserBean mUserBean;

    /**
     * 登录现在的渠道
     */
    private String mLoginChannelType;

    /**
     * Has no initializer, so it reads null until setInitLanguageCode is called; it is only stored
     * and returned here.
     */
    private String mInitLanguageCode;

    /**
     * sdk  初始化时间
     */
    private long mInitTimeL = 0L;

    /**
     * 登录 -  是否自动登陆
     */
    private String mLoginIsAuto = "";

    /**
     * 记录标识位：是否切换马甲包
     */
    private String mSwitchFromSolo = "";

    /**
     * 本次生命周期 是否展示了海外协议
     */
    private boolean mIsShowSeaPolicy = false;

    /**
     * Stays null until setDeviceInfoBean runs; unlike getLoginUserBean, the getter never creates a
     * bean on demand.
     */
    private DeviceInfoBean mDeviceInfoBean;

    /**
     * Holds the lone instance; the field starts null and is filled by getInstance, not by the
     * holder's class initializer.
     */
    private static class SdkConfigManagerHolder {
        private static SdkConfigManager sInstance = null;
    }

    /**
     * Returns the shared instance, creating it on the first call through the assignment inside the
     * conditional expression and returning that same object afterwards.
     */
    public static SdkConfigManager getInstance() {
        return SdkConfigManagerHolder.sInstance == null ? SdkConfigManagerHolder.sInstance = new SdkConfigManager() : SdkConfigManagerHolder.sInstance;
    }

    /* <---------------------------------------  客服 --------------------------------------------> */

    /**
     * 是否支持客服系统
     */
    public boolean isSupportCustomerService() {
        // If any link of the config chain throws (for instance a null config info dereferenced by
        // getCustomerServiceConfig), the catch logs it and support is reported as on.
        try {
            CustomerServiceConfig customerServiceConfig = ConfigService
                    .getService()
                    .getConfigInfo()
                    .getCustomerServiceConfig();
            // The switch defaults to "1" when the customer service config or its value is absent
            // or blank, so support stays on unless the config says otherwise; "0" yields false,
            // while "" becomes "1" and yields true.
            String openSwitch =
                    customerServiceConfig != null && !PreCheck.isAnyBlankOrNull(customerServiceConfig.getOpenSwitch())
                            ? customerServiceConfig.getOpenSwitch()
                            : "1";
            return "1".equals(openSwitch);

        } catch (Exception e) {
            MLog.e(e);
            return true;
        }
    }

    /**
     * 获取帮助邮箱
     */
    public String getHelperEmail() {
        // The built-in default comes from a synchronous plug router call made before the try
        // block, so a failure there is not caught by this method; this default is returned
        // whenever the config has no usable email.
        String email = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getDefaultHelperEmail");
        try {
            CustomerServiceConfig customerServiceConfig = ConfigService
                    .getService()
                    .getConfigInfo()
                    .getCustomerServiceConfig();
            if (customerServiceConfig == null) {
                return email;
            }
            // A non-blank email in the customer service config takes priority over the plugin
            // default.
            String emailConfig = customerServiceConfig.getEmail();
            if (PreCheck.isAnyBlankOrNull(emailConfig)) {
                return email;
            }
            return emailConfig;
        } catch (Exception e) {
            MLog.e(e);
            return email;
        }
    }

    /**
     * 获取大陆IP拦截，跳转连接
     */
    public String getMainlandCheckUrl() {
        try {

            IConfig iConfig = ConfigService.getService().getConfigInfo();
            // Each level of the config is null-checked here, so a missing config falls through to
            // the fixed fallback address instead of throwing.
            MainlandInterceptConfig mainlandInterceptConfig = iConfig != null ? iConfig.getMainlandInterceptConfig() : null;
            String url = mainlandInterceptConfig != null ? mainlandInterceptConfig.getUrl() : null;
            if (PreCheck.isAnyBlankOrNull(url) || !url.contains("http")) {
                return "https://zh.wikipedia.org";
            } else {
                return url;
            }
        } catch (Exception e) {
            MLog.e("SdkConfigManager_getMainlandCheckUrl:", e);
            return "https://zh.wikipedia.org";
        }
    }


    /* <---------------------------------------  用户相关 --------------------------------------------> */

    /**
     * 登录账号信息数据，设置
     */
    public void setLoginUserBean(UserBean userbean) {
        // Writes the static field, so the user is shared at class level; passing null clears it,
        // and the next getLoginUserBean call then creates an empty bean.
        SdkConfigManager.mUserBean = userbean;
    }

    /**
     * 登录账号信息数据，获取
     */
    public UserBean getLoginUserBean() {
        // Never returns null: a missing user is replaced by a new empty UserBean that is stored,
        // so later callers see and change that same object.
        if (mUserBean == null) {
            mUserBean = new UserBean();
        }
        return mUserBean;
    }


    /* <---------------------------------------  SDK相关 --------------------------------------------> */

    /**
     * 获取初始化时间
     *
     * @return 时间戳
     */
    public long getInitTime() {
        // Stays 0 until setInitTime is called; the value is kept exactly as given, with no unit
        // conversion.
        return mInitTimeL;
    }

    public void setInitTime(long initTimeL) {
        mInitTimeL = initTimeL;
    }


    /* <---------------------------------------  登录相关 --------------------------------------------> */

    /**
     * 判断是否自动登陆
     */
    public String getLoginIsAuto() {
        // An empty string until set; the flag is kept as text and never parsed here.
        return mLoginIsAuto;
    }

    public void setLoginIsAuto(String loginIsAuto) {
        mLoginIsAuto = loginIsAuto;
    }

    /**
     * 渠道类型
     */
    public String getLoginChannelType() {
        // Null until setLoginChannelType runs, since the field has no initializer.
        return mLoginChannelType;
    }

    /**
     * @param type 渠道类型
     */
    public void setLoginChannelType(String type) {
        mLoginChannelType = type;
    }


    public String getInitLanguageCode() {
        return mInitLanguageCode;
    }

    public void setInitLanguageCode(String initLanguageCode) {
        mInitLanguageCode = initLanguageCode;
    }

    /**
     * Starts as an empty string rather than null.
     */
    public String getSwitchFromSolo() {
        return mSwitchFromSolo;
    }

    public void setSwitchFromSolo(String switchFromSolo) {
        mSwitchFromSolo = switchFromSolo;
    }

    /**
     * False for a new instance and changed only by the setter, so it reflects only what was set
     * during this instance's life.
     */
    public boolean isThisTimeShowSeaPolicy() {
        return mIsShowSeaPolicy;
    }

    public void setThisTimeShowSeaPolicy(boolean isShowSeaPolicy) {
        mIsShowSeaPolicy = isShowSeaPolicy;
    }

    public void setDeviceInfoBean(DeviceInfoBean deviceInfoBean) {
        mDeviceInfoBean = deviceInfoBean;
    }

    public DeviceInfoBean getDeviceInfoBean() {
        return mDeviceInfoBean;
    }

    /**
     * 游戏侧对大陆IP功能拦截的开关控制
     */
    public boolean isGameCanControlIntercept() {
        // Any exception while reading the config is logged and game control is reported as off.
        try {
            IConfig iConfig = ConfigService.getService().getConfigInfo();
            MainlandInterceptConfig mainlandInterceptConfig = iConfig != null ? iConfig.getMainlandInterceptConfig() : null;
            String gameSwitch = mainlandInterceptConfig != null ? mainlandInterceptConfig.getGameSwitch() : "";
            // Only the exact string "1" turns game control on; a missing config gives "", and any
            // other value, including null or "true", gives false.
            if ("1".equals(gameSwitch)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            MLog.e(e);
            return false;
        }
    }

    /**
     * sdk 侧对大陆IP功能拦截的开关控制
     */
    public boolean isSdkOpenMainlandIntercept() {
        // Any exception while reading the config is logged and the SDK intercept is reported as
        // on.
        try {
            IConfig iConfig = ConfigService.getService().getConfigInfo();
            MainlandInterceptConfig mainlandInterceptConfig = iConfig != null ? iConfig.getMainlandInterceptConfig() : null;
            String sdkSwitch = mainlandInterceptConfig != null ? mainlandInterceptConfig.getSdkSwitch() : "";
            // The default here is the reverse of the game switch: only the exact string "0" turns
            // the SDK intercept off, and a missing config, null, blank or any other value leaves
            // it on.
            if ("0".equals(sdkSwitch)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            MLog.e(e);
            return true;
        }
    }

}
