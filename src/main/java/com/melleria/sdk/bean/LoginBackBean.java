package com.melleria.sdk.bean;

/**
 * The failure answer of a login: status and memo.
 */
public class LoginBackBean {

    private String status;
    private String memo;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
