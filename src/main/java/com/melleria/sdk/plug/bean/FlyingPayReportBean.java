package com.melleria.sdk.plug.bean;

/**
 * One event of the pay optimisation answer: isCallback "1" reports it with eventName and price.
 */
public class FlyingPayReportBean {

    private String eventName;
    private String price;
    private String isCallback;

    public String getEventName() {
        return eventName;
    }

    public String getPrice() {
        return price;
    }

    public String getIsCallback() {
        return isCallback;
    }
}
