/*
 * Foreground service that stays up while the device is on site. Each start command builds the
 * stored wake-up notifier again and shows its notification. The first start in a service life also
 * registers the service as a coverage observer of GeofenceWakeUpController, so a coverage exit
 * reported to observers stops it. onDestroy clears the static running flag that
 * AndroidGeofencingJobService reads.
 */
package com.telmeno.naosdk.controllers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.telmeno.models.CoverageObserver;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;

/**
 * Runs in the foreground, with the wake-up notifier's notification, while the app is on site: from
 * the beacon coverage enter until its exit (or until on-site wake-up is disabled).
 */
public class AndroidCoverageService extends Service implements CoverageObserver {
    private static final int NOTIFICATION_ID = 0x4e414f33;
    /**
     * Static so AndroidGeofencingJobService can tell, without binding, whether the device is still
     * treated as on site.
     */
    private static volatile boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, AndroidCoverageService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NAOWakeUpNotifier wakeUp = GeofenceWakeUpController.getWakeUpNotifier(this);
        // With no notifier stored, on-site wake-up is not enabled, so the service stops without
        // going to the foreground and asks not to be restarted.
        if (wakeUp == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, wakeUp.wakeUpNotification());
        // Repeated start commands only refresh the notification; the flag keeps the observer
        // registration to once per service life.
        if (!running) {
            running = true;
            GeofenceWakeUpController.addObserver(this);
        }
        return START_STICKY;
    }

    @Override
    public void onCoverageEnter() {
    }

    @Override
    public void onCoverageExit() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Cleared on destruction so the next start command registers the observer again.
        running = false;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
