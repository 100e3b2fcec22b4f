package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for Google Sign-In (play-services-auth), which is not served: the device's user counts
 * as signed in. The account id comes from the device's Android id, and its id token is
 * md5("google|" + id), which the stand-in server checks. No network.
 */
public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = "g" + md5(String.valueOf(androidId)).substring(0, 16);
        return new GoogleSignInAccount(id, md5("google|" + id), "Player " + id.substring(1, 5));
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
