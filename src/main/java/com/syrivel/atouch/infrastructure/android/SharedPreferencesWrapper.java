/*
 * Thin access to the app's default SharedPreferences, looked up once in the constructor and reused
 * by every read and write.
 */
package com.syrivel.atouch.infrastructure.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default SharedPreferences.
 */
public class SharedPreferencesWrapper {
    private final SharedPreferences preferences;

    public SharedPreferencesWrapper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void writeBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following read already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * The stored text, or null when there is none.
     */
    public String readString(String key) {
        return preferences.getString(key, null);
    }
}
