package com.syrivel.atouch.infrastructure.android.timer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syrivel.android.common.timer.IntervalTimer;

public final class TimerFactory {
    private TimerFactory() {
    }

    /**
     * A timer whose last restart (wall-clock milliseconds) is kept in the app's default
     * SharedPreferences under key, so it survives the process.
     */
    public static IntervalTimer createSharedPrefTimer(Context context, final String key, final long intervalMillis) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new IntervalTimer() {
            @Override
            public boolean isElapsed() {
                return System.currentTimeMillis() - preferences.getLong(key, 0L) >= intervalMillis;
            }

            @Override
            public void restart() {
                preferences.edit().putLong(key, System.currentTimeMillis()).apply();
            }
        };
    }
}
