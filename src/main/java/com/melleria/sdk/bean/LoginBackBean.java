package com.melleria.sdk.bean;

/**
 * The failure answer of a login: status and memo.
 */
public class LoginBackBean {

    private String status;
    private String memo;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
