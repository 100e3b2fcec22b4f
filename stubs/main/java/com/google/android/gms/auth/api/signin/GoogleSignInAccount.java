package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's signed-in account (see GoogleSignIn): id, id token and name.
 */
public class GoogleSignInAccount {

    private final String mId;
    private final String mIdToken;
    private final String mDisplayName;

    GoogleSignInAccount(String id, String idToken, String displayName) {
        mId = id;
        mIdToken = idToken;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
