/*
 * Read from the ipResolutionConfig key, though IConfig's getter is getIPResolutionConfig; all
 * three values are text.
 */
package com.melleria.config.entity;

/**
 * IP region lookup settings.
 */
public class IPResolutionConfig {

    private String openSwitch;
    private String url;
    private String key;

    public String getOpenSwitch() {
        return openSwitch;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }
}
