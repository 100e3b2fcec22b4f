/*
 * Read from the privacyConfig key: four switches, the policy page address and checkLanguage, all
 * as text, so a missing key gives null rather than a false switch.
 */
package com.melleria.config.entity;

/**
 * Privacy policy settings.
 */
public class PrivacyConfig {

    private String showLocalSwitch;
    private String htmlUrl;
    private String isAuditSwitch;
    private String refuseSwitch;
    private String checkLanguage;

    public String getShowLocalSwitch() {
        return showLocalSwitch;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public String getIsAuditSwitch() {
        return isAuditSwitch;
    }

    public String getRefuseSwitch() {
        return refuseSwitch;
    }

    public String getCheckLanguage() {
        return checkLanguage;
    }
}
