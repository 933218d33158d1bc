package com.md.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store, kept in one SharedPreferences file. The web app writes it (loginInfo
 * holds the logged-in courier); the native code only reads.
 */
public class Cache {
    private final SharedPreferences prefs;

    public Cache(Context context) {
        prefs = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
    }

    public boolean haskey(String key) {
        return prefs.contains(key);
    }

    public String get(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
}
