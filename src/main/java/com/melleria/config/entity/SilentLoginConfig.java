package com.melleria.config.entity;

/**
 * Silent login settings: sdkSwitch "1" skips the guest bind prompt.
 */
public class SilentLoginConfig {

    private String sdkSwitch;

    public String getSdkSwitch() {
        return sdkSwitch;
    }
}
