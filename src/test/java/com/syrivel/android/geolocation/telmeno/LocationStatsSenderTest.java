/*
 * Robolectric tests of LocationStatsSender, reading back what it stores in the event_stat table of
 * statistics.db. With geolocation on, a move large enough stores USER_LOCATION_CHANGED and an
 * expired timer stores USER_LOCATION_UPDATED. The timer is a timestamp in the default preferences
 * that expireTimer sets 31 seconds in the past to force an update. With geolocation off, nothing
 * is stored at all.
 */
package com.syrivel.android.geolocation.telmeno;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationStatsSenderTest {
    /**
     * Preference key holding the sender's timer as a millisecond timestamp; expireTimer writes it
     * directly.
     */
    private static final String TIMER_KEY = "com.syrivel.android.statistics.decorator.geolocation.GeoLocationUserPositionListener.timer";
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationStatsSender sender = new LocationStatsSender();

    @Test
    public void storesChangedAndUpdatedEventsWhileGeolocationIsOn() {
        // The settings screen's switch key is the one the sender reads.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.telmeno_geolocation_preference_enable_key), true).commit();
        // The first fix counts both as a move and as a due update, giving two rows.
        sender.send(context, at(48.8566, 2.3522));
        assertEquals("[USER_LOCATION_CHANGED, USER_LOCATION_UPDATED]", storedEvents().toString());

        // 0.00001 degree of latitude is about 1 m: too small a move, and the timer is still
        // running, so no row is added.
        sender.send(context, at(48.85661, 2.3522)); // about 1 m, within 30 s
        assertEquals(2, storedEvents().size());

        // 0.0001 degree from the first fix, about 11 m, counts as a move; the timer still runs, so
        // only CHANGED becomes the third row.
        sender.send(context, at(48.8567, 2.3522)); // about 11 m
        assertEquals("USER_LOCATION_CHANGED", storedEvents().get(2));

        // With the timer set 31 s back, the same position adds only an UPDATED row: no move, but
        // an update is due.
        expireTimer();
        sender.send(context, at(48.8567, 2.3522));
        assertEquals("[USER_LOCATION_CHANGED, USER_LOCATION_UPDATED, USER_LOCATION_CHANGED, USER_LOCATION_UPDATED]",
                storedEvents().toString());
    }

    @Test
    public void storesNothingWhileGeolocationIsOff() {
        // With the switch off, neither a first fix nor a move of several hundred metres after the
        // timer expires stores a row.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("GEOLOCATION_ACTIVATED", false).commit();
        sender.send(context, at(48.8566, 2.3522));
        expireTimer();
        sender.send(context, at(48.86, 2.36));
        assertEquals(0, storedEvents().size());
    }

    /**
     * Written with commit so the sender reads the new value on the very next send.
     */
    private void expireTimer() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(TIMER_KEY, System.currentTimeMillis() - 31000).commit();
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("nao");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private List<String> storedEvents() {
        List<String> types = new ArrayList<>();
        // No database file means the sender never wrote, reported as an empty list without
        // creating the file.
        if (!context.getDatabasePath("statistics.db").exists()) {
            return types;
        }
        SQLiteDatabase db = context.openOrCreateDatabase("statistics.db", Context.MODE_PRIVATE, null);
        // Ordered by id so the list follows the order of the sends.
        Cursor cursor = db.rawQuery("SELECT type, data FROM event_stat ORDER BY id", null);
        while (cursor.moveToNext()) {
            types.add(cursor.getString(0));
            // Every row's data must also start with the latitude text; the check runs for each row
            // as it is read.
            assertEquals(true, cursor.getString(1).startsWith("{latitude: "));
        }
        cursor.close();
        db.close();
        return types;
    }
}
