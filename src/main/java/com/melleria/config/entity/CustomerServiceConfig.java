package com.melleria.config.entity;

/**
 * Customer service settings: openSwitch "0" turns it off.
 */
public class CustomerServiceConfig {

    private String openSwitch;
    private String email;

    public String getOpenSwitch() {
        return openSwitch;
    }

    public String getEmail() {
        return email;
    }
}
