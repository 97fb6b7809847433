/*
 * Throttles location statistics: each fix passed to send can trigger a "changed" event when it
 * lies more than 3 m from the last stored position and an "updated" event when the 30-second timer
 * has elapsed, but only while the GEOLOCATION_ACTIVATED preference is true. The last reported
 * latitude and longitude are kept in preferences as floats, so the distance check compares against
 * the position from the last report, not the last fix received. The timer is restarted after every
 * report.
 */
package com.syrivel.android.geolocation.telmeno;

import android.content.Context;
import android.location.Location;

import com.syrivel.android.common.timer.IntervalTimer;
import com.syrivel.android.core.settings.SherpaPreferences;
import com.syrivel.atouch.infrastructure.android.statistic.StatisticSender;
import com.syrivel.atouch.infrastructure.android.timer.TimerFactory;
import com.syrivel.infrastructure.android.service.data.EventStatType;

public class LocationStatsSender {
    private static final int MIN_TIME_BETWEEN_STAT_MILLIS = 30 * 1000;
    private static final int MIN_VALID_DISTANCE_IN_METERS = 3;
    private static final String LAST_USER_POSITION_LAT = "LAST_USER_POSITION_LAT";
    private static final String LAST_USER_POSITION_LON = "LAST_USER_POSITION_LON";
    /**
     * Key under which the preference-backed timer is created; send builds a new timer object on
     * each call from this key.
     */
    private static final String TIMER_SHARE_PREF_KEY = "com.syrivel.android.statistics.decorator.geolocation.GeoLocationUserPositionListener.timer";

    private SherpaPreferences preferences;

    public void send(Context context, Location location) {
        // Preferences are opened once, with the context of the first call; later contexts are not
        // used to reopen them.
        if(preferences == null) {
            preferences = SherpaPreferences.open(context);
        }

        IntervalTimer timer = TimerFactory.createSharedPrefTimer(context, TIMER_SHARE_PREF_KEY, MIN_TIME_BETWEEN_STAT_MILLIS);
        // Both conditions are computed before the activation check, so the distance lookup runs
        // even when geolocation is off.
        boolean movementValid = isMovementValid(location.getLatitude(), location.getLongitude());
        boolean elapsed = timer.isElapsed();
        boolean elapsedOrMoving = movementValid || elapsed;
        if (isGeolocationActivated() && elapsedOrMoving) {
            preferences.storeFloat(LAST_USER_POSITION_LAT, (float) location.getLatitude());
            preferences.storeFloat(LAST_USER_POSITION_LON, (float) location.getLongitude());

            // Both events can go out for one fix: a 10 m move after 40 s sends CHANGED and then
            // UPDATED.
            if (movementValid) {
                sendPositionStats(context, location, EventStatType.USER_LOCATION_CHANGED);
            }
            if (elapsed) {
                sendPositionStats(context, location, EventStatType.USER_LOCATION_UPDATED);
            }

            // Restarting after any report means a movement-triggered report also delays the next
            // time-based one by 30 s.
            timer.restart();
        }
    }

    private void sendPositionStats(Context context, Location location, EventStatType eventStatType) {
        StatisticSender.sendFromCurrentPage(context, eventStatType, ""
                + "{latitude: " + location.getLatitude()
                + ",longitude: " + location.getLongitude()
                + ",altitude: " + location.getAltitude()
                + ",bearing: " + location.getBearing()
                + ",accuracy: " + location.getAccuracy() + "}");
    }

    private boolean isGeolocationActivated() {
        return preferences.getBoolean("GEOLOCATION_ACTIVATED", false);
    }

    private boolean isMovementValid(double currentLatitude, double currentLongitude) {
        float lastLatitude = preferences.getFloat(LAST_USER_POSITION_LAT);
        float lastLongitude = preferences.getFloat(LAST_USER_POSITION_LON);
        float[] distance = new float[1];
        Location.distanceBetween(lastLatitude, lastLongitude, currentLatitude, currentLongitude, distance);

        // Strictly greater: a move of exactly 3 m does not count as movement.
        return distance[0] > MIN_VALID_DISTANCE_IN_METERS;
    }
}
