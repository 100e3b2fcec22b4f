package com.melleria.sdk.constant;

/**
 * Values the game sets for the SDK's lifetime: the silent login status ("1" skips the guest bind
 * prompt, "2" leaves it to the silent login settings).
 */
public class GlobalVariableHolder {

    private static final GlobalVariableHolder INSTANCE = new GlobalVariableHolder();

    private String mSilentLoginStatus = "";

    public static GlobalVariableHolder getInstance() {
        return INSTANCE;
    }

    public String getSilentLoginStatus() {
        return mSilentLoginStatus;
    }

    public void setSilentLoginStatus(String silentLoginStatus) {
        mSilentLoginStatus = silentLoginStatus;
    }
}
