/*
 * Wraps one private SharedPreferences file with typed getters and setters; HttpLink reads the
 * server address from it, and the battery window saves sp_beterry_type to it.
 */
package com.jaltato.zhlexing.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences.
 */
public class SpHelper {
    private static final String NAME = "zhlexing_sp";
    private final SharedPreferences preferences;

    public SpHelper(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
