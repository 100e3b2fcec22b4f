package com.melleria.sdk.bean;

/**
 * A notice posted on MBus for the game: its type (cType) and its data as JSON.
 */
public class GlobalNotifyBean {

    private String cType;
    private String data;

    public void setcType(String cType) {
        this.cType = cType;
    }

    public void setData(String data) {
        this.data = data;
    }
}
