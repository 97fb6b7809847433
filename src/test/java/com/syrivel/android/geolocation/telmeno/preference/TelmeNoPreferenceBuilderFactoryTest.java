/*
 * Hosts the preference builder from TelmeNoPreferenceBuilderFactory in a minimal fragment and
 * checks the geolocation entry it adds to a settings screen. showEntry may seed an edition running
 * today, builds an AppCompatActivity with the settings theme, attaches HostSettingsFragment and
 * keeps the entry. While the host is resumed, the entry's title and icon are expected to follow
 * Bluetooth and location state, both through broadcasts and through a refresh on resume.
 */
package com.syrivel.android.geolocation.telmeno.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.*;

import com.syrivel.android.geolocation.telmeno.R;
import com.syrivel.atouch.infrastructure.android.preference.PreferencesBuilder;
import com.syrivel.testing.ShowDatabaseFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class TelmeNoPreferenceBuilderFactoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<AppCompatActivity> host;
    private Preference entry;

    /**
     * A public static nested class so the fragment can be created without an outer instance. It
     * forwards creation, resume and pause to one builder.
     */
    public static class HostSettingsFragment extends PreferenceFragmentCompat {
        private PreferencesBuilder builder;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The builder is kept in a field because onResume and onPause must reach the same
            // instance that built the view.
            builder = new TelmeNoPreferenceBuilderFactory().createPreferenceBuilder(this);
            builder.buildPreferenceView(rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();
            builder.resumePreferenceView();
        }

        @Override
        public void onPause() {
            // Pausing the builder before super.onPause, and resuming it after super.onResume,
            // keeps the builder's active period inside the fragment's resumed state.
            builder.pausePreferenceView();
            super.onPause();
        }
    }

    private void showEntry(boolean liveShow) {
        if (liveShow) {
            // date('now', 'localtime') for both start and end makes the edition run today in
            // SQLite local time, so the show counts as live.
            ShowDatabaseFixture.create(ctx).execSQL("INSERT INTO edition (shortname, start_date, end_date)"
                    + " VALUES ('s', date('now', 'localtime'), date('now', 'localtime'))");
        }
        host = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so the activity is created with it, because
        // PreferenceFragmentCompat needs a preference theme to inflate.
        host.get().setTheme(R.style.TelmeNoSettingsTheme);
        host.setup();
        HostSettingsFragment fragment = new HostSettingsFragment();
        // commitNow attaches the fragment synchronously, so onCreatePreferences has run before
        // findPreference.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        entry = fragment.findPreference(ctx.getString(R.string.telmeno_geolocation_preference_key));
    }

    private void assertEntry(int title) {
        // The icon follows from the title: the plain title goes with ic_geolocation and any other
        // title with ic_warning, so title_enable expects ic_warning.
        int icon = title == R.string.telmeno_geolocation_preference_title ? R.drawable.ic_geolocation : R.drawable.ic_warning;
        assertEquals(ctx.getString(title), entry.getTitle());
        assertEquals(icon, shadowOf(entry.getIcon()).getCreatedFromResId());
    }

    private void broadcast(String action) {
        // Every action carries the STATE_OFF extra. Idling the main looper delivers the broadcast
        // to registered receivers before the caller asserts.
        ctx.sendBroadcast(new Intent(action).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void entryOpensTheSettingsScreen() {
        showEntry(false);
        entry.performClick();
        // With no live show, a click on the entry is expected to open the settings activity.
        assertEquals(GeolocationSettingsActivity.class.getName(), shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveShowFollowsBluetoothAndLocation() {
        ShadowLocationManager location = shadowOf((LocationManager) ctx.getSystemService("location"));
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setEnabled(true);
        location.setLocationEnabled(false);
        showEntry(true);
        // With Bluetooth on and location off, the entry shows the enable prompt, and a click opens
        // the system location settings.
        assertEntry(R.string.telmeno_geolocation_preference_title_enable);
        entry.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.get()).getNextStartedActivity().getAction());

        location.setLocationEnabled(true);
        broadcast(LocationManager.PROVIDERS_CHANGED_ACTION);
        assertEntry(R.string.telmeno_geolocation_preference_title);
        // Paused it stops following; resumed it follows again.
        bluetooth.setEnabled(false);
        host.pause();
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertEntry(R.string.telmeno_geolocation_preference_title);
        host.resume();
        // The same broadcast after resume turns the title into the enable prompt, because
        // Bluetooth is now off.
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertEntry(R.string.telmeno_geolocation_preference_title_enable);
        // Location switched on in the device settings while paused shows on resume.
        bluetooth.setEnabled(true);
        location.setLocationEnabled(false);
        host.pause();
        location.setLocationEnabled(true);
        // No broadcast is sent here, so the title can only change if the builder rereads the state
        // on resume.
        host.resume();
        assertEntry(R.string.telmeno_geolocation_preference_title);
    }

    @Test
    public void disabledWithoutBluetooth() {
        // With Bluetooth reported as unsupported, the entry is expected to show the not-available
        // title with the warning icon and to be disabled.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        showEntry(true);
        assertEntry(R.string.telmeno_geolocation_preference_title_not_available);
        assertFalse(entry.isEnabled());
    }
}
