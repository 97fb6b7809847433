/*
 * Receives the NAO callbacks for the app as a NaoAbstractClient subclass. After construction it
 * stores the SDK version for the settings screen. It reads the API key from the show database,
 * passes each location to a LocationStatsSender created on first use, and turns zone alerts into
 * system notifications. A zone alert passes three checks in order: the beacon switch, the
 * notification's start and end times, and a set of ids already shown. The switch, the shown set,
 * the repeat flag and the version all live in the default SharedPreferences. A compass-calibration
 * request becomes a toast on the main thread.
 */
package com.syrivel.android.geolocation.telmeno.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.syrivel.android.geolocation.telmeno.LocationStatsSender;
import com.syrivel.android.geolocation.telmeno.NaoBeaconDataProvider;
import com.syrivel.android.geolocation.telmeno.R;
import com.syrivel.android.geolocation.telmeno.configuration.ConfigurationProviderFactory;
import com.syrivel.beacon.common.beacon.BeaconNotification;
import com.syrivel.beacon.common.data.NotificationFinderStrategy;
import com.telmeno.helpers.notifications.NotificationHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's NAO client: positions go to the statistics, zone alerts become notifications.
 */
public class TelmeNoNaoClient extends NaoAbstractClient {
    private static final String TAG = TelmeNoNaoClient.class.getSimpleName();
    /**
     * Read with a default of false, and nothing here writes it, so shown notifications are not
     * repeated unless something else sets it to true.
     */
    private static final String BEACON_NOTIFICATION_REPEATABLE = "BEACON_NOTIFICATION_REPEATABLE";
    /**
     * The ids of posted notifications, stored as strings.
     */
    private static final String SHOWN_BEACON_NOTIFICATIONS = "SHOWN_BEACON_NOTIFICATIONS";
    /**
     * Names the channel and also serves as the notify tag, so a post with the same id replaces the
     * earlier one.
     */
    private static final String BEACON_CHANNEL_ID = "telmeno_beacon_notifications";

    private LocationStatsSender locationStatsSender;

    public TelmeNoNaoClient(Context context) {
        super(context);
    }

    @Override
    protected void afterConstruction() {
        // The settings screen shows this version in its version summary.
        preferences().edit().putString(getContext().getString(R.string.telmeno_preference_version_key), getSdkVersion()).apply();
    }

    @Override
    protected String getApiKey() {
        // Each call builds a new provider, so the key is read from the show database as it stands
        // at that moment.
        return ConfigurationProviderFactory.newConfigurationProvider(getContext()).resolveAPIKey();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Created on the first location and reused for every later one.
        if (locationStatsSender == null) {
            locationStatsSender = new LocationStatsSender();
        }
        locationStatsSender.send(getContext(), location);
    }

    /**
     * Posts the notifications of the zone, when the beacon notifications are switched on.
     */
    @Override
    public void onZoneAlert(String zone) {
        // The switch defaults to true, so beacon notifications stay on until the user turns them
        // off.
        if (!preferences().getBoolean(getContext().getString(R.string.telmeno_beacon_preference_enable_key), true)) {
            return;
        }
        NaoBeaconDataProvider.findEnabledNotificationFor(zone, new NotificationFinderStrategy() {
            @Override
            public void processNotification(BeaconNotification notification) {
                Date now = new Date();
                // Both ends are inclusive: a notification whose start time equals the current
                // time, or whose end time does, is still posted.
                if (!now.before(notification.getStartTime()) && !now.after(notification.getEndTime())) {
                    postNotification(notification);
                }
            }
        }, getContext());
    }

    /**
     * Each notification is posted once, unless the user wants them repeated.
     */
    private void postNotification(BeaconNotification notification) {
        Context context = getContext();
        SharedPreferences preferences = preferences();
        // Copied into a new set because the set getStringSet returns must not be modified.
        Set<String> shown = new HashSet<>(preferences.getStringSet(SHOWN_BEACON_NOTIFICATIONS, new HashSet<String>()));
        String id = String.valueOf(notification.getId());
        // With the repeat flag on, a shown id is posted again, and the same tag and id make it
        // replace the earlier notification.
        if (shown.contains(id) && !preferences.getBoolean(BEACON_NOTIFICATION_REPEATABLE, false)) {
            return;
        }
        shown.add(id);
        // The id is recorded before the notification is posted, so it counts as shown even if
        // posting fails.
        preferences.edit().putStringSet(SHOWN_BEACON_NOTIFICATIONS, shown).apply();

        String channelName = context.getString(R.string.telmeno_beacon_notification_channel);
        // The channel is set up before every post. Its display name also serves as the
        // notification title.
        NotificationHelper.createNotificationChannel(context, BEACON_CHANNEL_ID, channelName);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(BEACON_CHANNEL_ID, notification.getId(), new NotificationCompat.Builder(context, BEACON_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_geolocation)
                .setContentTitle(channelName)
                .setContentText(notification.getMessage())
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onCalibrateCompass() {
        // Toast.makeText needs a thread with a Looper, and posting to the main looper lets the
        // toast show whichever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), R.string.telmeno_calibrate_compass, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onLocationLost(Location location) {
        Log.d(TAG, "location lost: " + location);
    }

    @Override
    public void onLocationServiceAvailable(boolean available) {
        Log.d(TAG, "location service available: " + available);
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }
}
