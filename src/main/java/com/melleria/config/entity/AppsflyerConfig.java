package com.melleria.config.entity;

/**
 * The AppsFlyer dev key.
 */
public class AppsflyerConfig {

    private String devKey;

    public String getDevKey() {
        return devKey;
    }
}
