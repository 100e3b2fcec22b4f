/*
 * Read from the mainlandInterceptConfig key: an address and the two switches gameSwitch and
 * sdkSwitch, all kept as text.
 */
package com.melleria.config.entity;

/**
 * Mainland IP interception settings.
 */
public class MainlandInterceptConfig {

    private String url;
    private String gameSwitch;
    private String sdkSwitch;

    public String getUrl() {
        return url;
    }

    public String getGameSwitch() {
        return gameSwitch;
    }

    public String getSdkSwitch() {
        return sdkSwitch;
    }
}
