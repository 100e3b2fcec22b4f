/*
 * Holds the community links on/off value, kept as text.
 */
package com.melleria.config.entity;

/**
 * Community links settings.
 */
public class CommunityConfig {

    private String openSwitch;

    public String getOpenSwitch() {
        return openSwitch;
    }
}
