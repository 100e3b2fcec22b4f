/*
 * Read from the flyingAdLogConfig key; every value, the switch included, is kept as text.
 */
package com.melleria.config.entity;

/**
 * Ad log report settings.
 */
public class FlyingAdLogConfig {

    private String openSwitch;
    private String secretKey;
    private String ironsourceUrl;

    public String getOpenSwitch() {
        return openSwitch;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getIronsourceUrl() {
        return ironsourceUrl;
    }
}
