/*
 * Answers whether geolocation can run: Bluetooth hardware and state, the device location switch, a
 * dev mode flag in the default SharedPreferences, and whether today falls within the show dates
 * from the show database. While resumeObservers(true) is in effect, a receiver registered on the
 * activity forwards Bluetooth and location provider changes to the optional callbacks;
 * resumeObservers(false) unregisters it. Without callbacks every report is dropped.
 */
package com.syrivel.infrastructure.android.activity.permission;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.preference.PreferenceManager;

import com.syrivel.android.geolocation.telmeno.R;
import com.syrivel.infrastructure.android.db.SQLiteQuery;
import com.syrivel.infrastructure.android.db.SQLiteQueryFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Tells the state of the device features geolocation needs (Bluetooth, device location, show
 * dates) and reports their changes to the callbacks while the observers run.
 */
public class PermissionManager {

    /**
     * The optional features of the app, each tied to the device feature it needs.
     */
    public enum IncludedFeatures {
        /**
         * checkFeatureIncluded asks the package manager for this system feature, so beacons count
         * as included only on devices with Bluetooth Low Energy.
         */
        BEACONS(PackageManager.FEATURE_BLUETOOTH_LE);

        private final String systemFeature;

        IncludedFeatures(String systemFeature) {
            this.systemFeature = systemFeature;
        }
    }

    private static final String GEOLOCATION_DEV_MODE_KEY = "GEOLOCATION_DEV_MODE";
    /**
     * One day in milliseconds, 86,400,000, added to the last show day so that whole day counts.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private final PermissionCallbacks callbacks;
    /**
     * Non-null exactly while registered, which guards against registering twice or unregistering
     * what was never registered.
     */
    private BroadcastReceiver statusReceiver;

    private PermissionManager(Activity activity, PermissionCallbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    public static PermissionManager newInstance(Activity activity) {
        return new PermissionManager(activity, null);
    }

    public static PermissionManager newInstance(Activity activity, PermissionCallbacks callbacks) {
        return new PermissionManager(activity, callbacks);
    }

    public boolean bluetoothExists() {
        // A null default adapter means the device has no Bluetooth.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Whether the device location is switched on.
     */
    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // From API 28 a single switch tells the state; before it, either the GPS or the network
        // provider being on counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Geolocation is live in dev mode, or when today is one of the show's days.
     */
    public boolean isShowLive() {
        if (isGeolocationDevMode(activity)) {
            return true;
        }
        Date[] showDates = getShowDates(activity);
        Date now = new Date();
        // Show dates parse as midnight, so for days D to D+2 the window runs from midnight of D to
        // midnight of D+3. With no show dates both are the epoch and the window is one day long
        // past, so only dev mode makes it live.
        return !now.before(showDates[0]) && now.before(new Date(showDates[1].getTime() + DAY_MS));
    }

    public void fireLocationStatusChanged(boolean enabled) {
        if (callbacks != null) {
            callbacks.onLocationStatusChanged(enabled);
        }
    }

    /**
     * Opens the device location settings.
     */
    public void showDeviceLocationPermissions(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Starts (true) or stops (false) following the Bluetooth and device location changes. Starting
     * reports the current location state once.
     */
    public void resumeObservers(boolean resume) {
        // Starting while already started, or stopping while stopped, does nothing.
        if (resume && statusReceiver == null) {
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (callbacks == null) {
                        return;
                    }
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                        // A missing state extra is reported as BluetoothAdapter.ERROR.
                        callbacks.onBluetoothStatusChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                    } else {
                        // Provider changes are the only other action in the filter; the current
                        // state is read again rather than taken from the intent.
                        callbacks.onLocationStatusChanged(isLocationEnabled());
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            activity.registerReceiver(statusReceiver, filter);
            // Reports the state once at start so the callbacks need not wait for a change.
            fireLocationStatusChanged(isLocationEnabled());
        } else if (!resume && statusReceiver != null) {
            activity.unregisterReceiver(statusReceiver);
            // Cleared so a later resumeObservers(true) registers a fresh receiver.
            statusReceiver = null;
        }
    }

    public void enableGeolocationDevMode(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(GEOLOCATION_DEV_MODE_KEY, enabled).apply();
    }

    public static boolean isGeolocationDevMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GEOLOCATION_DEV_MODE_KEY, false);
    }

    public static boolean checkFeatureIncluded(Context context, IncludedFeatures feature) {
        return context.getPackageManager().hasSystemFeature(feature.systemFeature);
    }

    /**
     * The first and last day of the show from the show database; both at the epoch when it has
     * none.
     */
    public static Date[] getShowDates(Context context) {
        final Date[] none = {new Date(0), new Date(0)};
        return SQLiteQueryFactory.buildShowDataQuery(context, R.string.sql_req_get_show_dates)
                .applyTemplate(new SQLiteQuery.SqliteTemplate<Date[]>() {
                    @Override
                    public Date[] execute(Cursor cursor) throws Exception {
                        // A new format per call avoids sharing SimpleDateFormat, which is not
                        // thread-safe; Locale.US keeps digit parsing independent of the device
                        // language, and the date-only pattern yields midnight in the default time
                        // zone.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        // Column 0 is the first day and column 1 the last.
                        return new Date[]{format.parse(cursor.getString(0)), format.parse(cursor.getString(1))};
                    }
                }, none);
    }
}
