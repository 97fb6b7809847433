/*
 * Wraps the app's default SharedPreferences. The constructor is private, so instances come only
 * from open(context). Floats are written asynchronously, and a missing float reads as 0, while a
 * missing boolean reads as the caller's default.
 */
package com.syrivel.android.core.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public class SherpaPreferences {
    private final SharedPreferences preferences;

    private SherpaPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SherpaPreferences open(Context context) {
        return new SherpaPreferences(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public void storeFloat(String key, float value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getFloat right after already sees the value.
        preferences.edit().putFloat(key, value).apply();
    }

    /**
     * The stored value, 0 when there is none.
     */
    public float getFloat(String key) {
        // A stored 0 and a missing key read the same.
        return preferences.getFloat(key, 0f);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
