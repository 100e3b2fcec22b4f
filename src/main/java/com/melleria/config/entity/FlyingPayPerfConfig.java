/*
 * Read from the flyingPayPerfConfig key: a text switch, a secret key and the check address.
 */
package com.melleria.config.entity;

/**
 * Pay report optimisation settings.
 */
public class FlyingPayPerfConfig {

    private String openSwitch;
    private String secretKey;
    private String checkUrl;

    public String getOpenSwitch() {
        return openSwitch;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getCheckUrl() {
        return checkUrl;
    }
}
