/*
 * Bound from the gameInfo section, not configInfo; ConfigService.getGameInfo returns it, or null
 * when that section is missing or init failed.
 */
package com.melleria.config.entity;

/**
 * The game's identity in the SDK settings.
 */
public class GameConfig {

    private String game;
    private String channel;
    private String media;
    private String sdkVer;

    public String getGame() {
        return game;
    }

    public String getChannel() {
        return channel;
    }

    public String getMedia() {
        return media;
    }

    public String getSdkVer() {
        return sdkVer;
    }
}
