/*
 * Wraps one named SharedPreferences file per instance. Every constructor uses the static context
 * set by init, and all writes go through apply.
 */
package com.mtl.framework.kv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A key-value store kept in SharedPreferences; init must be given the application context first.
 */
public class MKV {

    private static Context sContext;

    private final SharedPreferences mPreferences;

    private MKV(String name) {
        mPreferences = sContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static MKV defaultMKV() {
        return mkvWithID("mkv_default");
    }

    public static MKV mkvWithID(String name) {
        // Each call makes a new wrapper, but Android returns the same SharedPreferences object for
        // a name within a process, so wrappers with one name share their data.
        return new MKV(name);
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return mPreferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public double getDouble(String key, double defaultValue) {
        // Doubles are stored as their raw long bits, and the default goes through the same
        // conversion, so a value such as 1.5 comes back exactly.
        return Double.longBitsToDouble(mPreferences.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    public void putDouble(String key, double value) {
        mPreferences.edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }
}
