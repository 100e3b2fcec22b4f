package com.melleria.sdk.base.filter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Filters what the SDK hands to the game.
 */
public class CommonFilter {

    private static final CommonFilter INSTANCE = new CommonFilter();

    public static CommonFilter getInstance() {
        return INSTANCE;
    }

    /**
     * The login callback's JSON without the account's password.
     */
    public String loginCallBackFilter(String userJson) {
        JsonObject user = JsonParser.parseString(userJson).getAsJsonObject();
        user.remove("userpwd");
        return user.toString();
    }
}
