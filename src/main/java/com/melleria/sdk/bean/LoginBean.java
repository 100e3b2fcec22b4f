/*
 * Wraps one UserBean, null until setUserBean runs; getUserBean returns it unchanged.
 */
package com.melleria.sdk.bean;

/**
 * The Login_Success event's data.
 */
public class LoginBean {

    private UserBean userBean;

    public UserBean getUserBean() {
        return userBean;
    }

    public void setUserBean(UserBean userBean) {
        this.userBean = userBean;
    }
}
