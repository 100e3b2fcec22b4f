package com.melleria.config.entity;

/**
 * Google Play pay: how long to wait for Play's answer (ms) and how often a lost order is resent.
 */
public class GooglePlayPayConfig {

    private String payWaitTime;
    private String orderComplementTimes;

    public String getPayWaitTime() {
        return payWaitTime;
    }

    public String getOrderComplementTimes() {
        return orderComplementTimes;
    }
}
