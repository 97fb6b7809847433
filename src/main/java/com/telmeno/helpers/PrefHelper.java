/*
 * Reads and writes string and boolean values in one private preferences file, always reached
 * through the application context, so every caller sees the same values whatever context it
 * passes.
 */
package com.telmeno.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one SharedPreferences file of the SDK.
 */
public final class PrefHelper {

    private static final String PREFERENCES_NAME = "telmeno_sdk";

    private PrefHelper() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String value) {
        // apply writes to disk in the background, but a get made right after already sees the new
        // value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static String get(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static boolean get(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    /**
     * A boolean kept for each application key.
     */
    public static boolean get(Context context, String key, String appKey, boolean defaultValue) {
        // For example key "optin" with app key "abc" reads "optin_abc"; no put here joins the
        // names, so the value must be written under the joined key.
        return get(context, key + "_" + appKey, defaultValue);
    }
}
