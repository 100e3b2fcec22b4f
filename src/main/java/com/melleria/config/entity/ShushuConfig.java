package com.melleria.config.entity;

/**
 * The ShuShu analytics address and app id.
 */
public class ShushuConfig {

    private String url;
    private String appId;

    public String getUrl() {
        return url;
    }

    public String getAppId() {
        return appId;
    }
}
