/*
 * Drives the geolocation settings screen inside a Robolectric activity and checks what its
 * preferences show and what they store. launch sets the Bluetooth LE feature flag before building
 * the activity, so the screen sees it when it is created. It then keeps the
 * PreferenceFragmentCompat placed in android.R.id.content. find and title look preferences up by
 * string-resource key on the current screen, so they must follow a launch.
 */
package com.syrivel.android.geolocation.telmeno.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v7.preference.*;

import com.syrivel.android.geolocation.telmeno.R;
import com.syrivel.testing.ShowDatabaseFixture;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.text.SimpleDateFormat;
import java.util.*;

import static com.syrivel.android.core.utils.DateUtils.formatShortDayShortMonthYear;

@RunWith(RobolectricTestRunner.class)
public class GeolocationSettingsActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, where the switches below are expected to persist their state.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private PreferenceFragmentCompat screen;

    private void launch(boolean beacons) {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, beacons);
        screen = (PreferenceFragmentCompat) Robolectric.buildActivity(GeolocationSettingsActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference find(int keyRes) {
        return screen.findPreference(ctx.getString(keyRes));
    }

    private CharSequence title() {
        return find(R.string.telmeno_geolocation_category_key).getTitle();
    }

    @Test
    public void screenShowsAndStoresTheSettings() throws Exception {
        SQLiteDatabase db = ShowDatabaseFixture.create(ctx);
        // pdb_version '42' feeds the version summary, and the edition row supplies the start and
        // end dates of the problem-dates summary.
        db.execSQL("INSERT INTO geolocation_settings (api_key, pdb_version) VALUES ('key', '42')");
        db.execSQL("INSERT INTO edition (shortname, start_date, end_date) VALUES ('s', '2099-03-01', '2099-03-04')");
        launch(true);

        // Three parallel arrays: the switch's key resource, the preference key it is expected to
        // write, and its initial state. Only the first switch stores under its own resource
        // string.
        int[] switches = {R.string.telmeno_beacon_preference_enable_key, R.string.telmeno_beacon_preference_repeatable_key,
                R.string.telmeno_geolocation_preference_enable_key};
        String[] stored = {ctx.getString(switches[0]), "BEACON_NOTIFICATION_REPEATABLE", "GEOLOCATION_ACTIVATED"};
        boolean[] initial = {true, false, true};
        for (int i = 0; i < 3; i++) {
            // Reading with the opposite default proves the key is already stored as initial[i].
            // After the click, reading with initial[i] as the default proves the value flipped and
            // was written.
            assertEquals(initial[i], prefs.getBoolean(stored[i], !initial[i]));
            find(switches[i]).performClick();
            assertEquals(!initial[i], prefs.getBoolean(stored[i], initial[i]));
        }

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The expected summary formats today's date, then the edition start and end, through the
        // same date helper the app uses.
        assertEquals(ctx.getString(R.string.telmeno_preference_problem_summary, formatShortDayShortMonthYear(ctx, new Date()),
                        formatShortDayShortMonthYear(ctx, day.parse("2099-03-01")), formatShortDayShortMonthYear(ctx, day.parse("2099-03-04"))),
                find(R.string.telmeno_preference_problem_dates_key).getSummary());
        // SDK version stored by the app's NAO client.
        assertEquals("SDK " + NAOServicesConfig.getSoftwareVersion() + ", PDB 42", find(R.string.telmeno_preference_version_key).getSummary());
    }

    @Test
    public void devModeAfterTheConfiguredClicks() {
        launch(false); // no beacons, no show database
        assertNull(find(R.string.telmeno_beacon_category_key));
        // Without a show database, the PDB version is expected to read -1.
        assertTrue(find(R.string.telmeno_preference_version_key).getSummary().toString().endsWith("PDB -1"));
        // The loop makes one click fewer than the configured count, so the title must still be
        // plain. The next click reaches the count and adds the '!'.
        for (int i = 1; i < ctx.getResources().getInteger(R.integer.telmeno_geolocation_dev_mode_clicks); i++) {
            find(R.string.telmeno_preference_version_key).performClick();
        }
        assertEquals("Geolocation", title());
        find(R.string.telmeno_preference_version_key).performClick();
        assertEquals("Geolocation!", title());
        // Live in dev mode: no problem dates; a new screen's first click ends it.
        launch(true);
        assertNull(find(R.string.telmeno_preference_problem_dates_key));
        // A single click after the relaunch is enough to leave dev mode, unlike the configured
        // count needed to enter it.
        find(R.string.telmeno_preference_version_key).performClick();
        assertEquals("Geolocation", title());
    }
}
