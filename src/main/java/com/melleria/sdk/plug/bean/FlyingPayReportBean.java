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

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getIsCallback() {
        return isCallback;
    }

    public void setIsCallback(String isCallback) {
        this.isCallback = isCallback;
    }
}
