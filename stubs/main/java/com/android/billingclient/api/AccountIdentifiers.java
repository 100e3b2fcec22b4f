package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's account identifiers: the obfuscated ids set at purchase.
 */
public final class AccountIdentifiers {

    private final String mAccountId;
    private final String mProfileId;

    AccountIdentifiers(String accountId, String profileId) {
        mAccountId = accountId;
        mProfileId = profileId;
    }

    public String getObfuscatedAccountId() {
        return mAccountId;
    }

    public String getObfuscatedProfileId() {
        return mProfileId;
    }
}
