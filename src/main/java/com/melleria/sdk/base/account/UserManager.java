package com.melleria.sdk.base.account;

import com.melleria.base.utils.KVUtil;
import com.melleria.base.utils.PreCheck;
import com.melleria.config.ConfigService;
import com.melleria.sdk.bean.UserBean;
import com.melleria.sdk.global.SdkConfigManager;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.kv.MKV;

/**
 * The accounts of this device: the guest account kept for guest login, the account that logged in
 * last (for auto login) and the one logged in now.
 */
public class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    private UserBean mLoginUser;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    private static MKV kv() {
        return KVUtil.getKVService().getCustomizeKV("oversea_user_file");
    }

    private static UserBean load(String key) {
        String json = kv().getString(key, "");
        return PreCheck.isAnyBlank(json) ? null : GsonUtil.fromJson(json, UserBean.class);
    }

    /**
     * The guest account kept on this device, or null.
     */
    public UserBean loadLocalUser() {
        return load("local_guest_user");
    }

    public void saveGuestUser(UserBean userBean) {
        if (userBean != null) {
            kv().putString("local_guest_user", GsonUtil.toJson(userBean));
        }
    }

    public void clearLocalUserInfo() {
        kv().putString("local_guest_user", "");
    }

    /**
     * A new guest's registration: game and channel, no account yet.
     */
    public UserBean createRegisterInfo() {
        UserBean userBean = new UserBean();
        userBean.setGame(ConfigService.getService().getGameInfo().getGame());
        userBean.setChannelNo(ConfigService.getService().getGameInfo().getChannel());
        return userBean;
    }

    /**
     * Keeps the account that logged in, for the next auto login.
     */
    public void saveNewUser(UserBean userBean) {
        kv().putString("auto_login_user", GsonUtil.toJson(userBean));
    }

    public UserBean getAutoLoginUser() {
        return load("auto_login_user");
    }

    public void setLoginUser(UserBean userBean) {
        mLoginUser = userBean;
        SdkConfigManager.getInstance().setLoginUserBean(userBean);
    }

    /**
     * The account logged in now; an empty one when nobody is.
     */
    public UserBean getLoginUser() {
        return mLoginUser == null ? new UserBean() : mLoginUser;
    }

    public boolean isUserLogin() {
        return mLoginUser != null && !PreCheck.isAnyBlank(mLoginUser.getUserId());
    }

    public String getLoginToken() {
        return getLoginUser().getToken();
    }

    /**
     * Logs out and forgets the account for auto login.
     */
    public void userLogout() {
        setLoginUser(null);
        kv().putString("auto_login_user", "");
    }

    /**
     * Whether this account's agreement to the policies was reported.
     */
    public boolean isSeaPolicyAgreementReport(String userId) {
        return KVUtil.getKVService().getCustomizeKV("oversea_policy_tags_file").getBoolean("policyReport_" + userId);
    }
}
