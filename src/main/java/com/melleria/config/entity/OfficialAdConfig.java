/*
 * Bound from the officialSeaAdConfig key of configInfo, not a key named after this class; it holds
 * three IronSource switches and the IronSource key, every switch kept as text rather than a
 * boolean.
 */
package com.melleria.config.entity;

/**
 * IronSource ad settings.
 */
public class OfficialAdConfig {

    private String openIronSourceSwitch;
    private String ironSourceCheckSwitch;
    private String ironSourceAdQualityTestSwitch;
    private String ironSourceKey;

    public String getOpenIronSourceSwitch() {
        return openIronSourceSwitch;
    }

    public String getIronSourceCheckSwitch() {
        return ironSourceCheckSwitch;
    }

    public String getIronSourceAdQualityTestSwitch() {
        return ironSourceAdQualityTestSwitch;
    }

    public String getIronSourceKey() {
        return ironSourceKey;
    }
}
