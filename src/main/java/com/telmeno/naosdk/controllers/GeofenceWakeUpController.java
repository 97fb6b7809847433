package com.telmeno.naosdk.controllers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.CoverageObserver;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * On-site wake-up from API 26 on: the GPS geofences of the app key wake the app near a site, then
 * the beacon coverage job tells when it is on site.
 */
public class GeofenceWakeUpController {
    static final int COVERAGE_JOB_ID = 0x4e414f31;
    private static final List<WeakReference<CoverageObserver>> observers = new CopyOnWriteArrayList<>();
    private final Context context;

    public GeofenceWakeUpController(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Registers the GPS geofences of the app key; the listener hears how it went. */
    public void register(String appKey, NAOWakeUpRegistrationListener listener) {
        GpsGeofenceManager gpsGeofenceManager = new GpsGeofenceManager(context);
        gpsGeofenceManager.setStatusListener(listener);
        gpsGeofenceManager.loadGpsGeofences(appKey);
    }

    /** Stops the beacon coverage and the on-site service. */
    public void disable() {
        AndroidCoverageJobService.stopCoverage();
        context.stopService(new Intent(context, AndroidCoverageService.class));
    }

    /** A new instance of the notifier class stored by enableOnSiteWakeUp, or null. */
    public static NAOWakeUpNotifier getWakeUpNotifier(Context context) {
        String className = PrefHelper.get(context, "[logger]wake_up_notifier", null);
        if (className == null) {
            return null;
        }
        try {
            NAOWakeUpNotifier notifier = (NAOWakeUpNotifier) Class.forName(className).newInstance();
            notifier.setContext(context);
            return notifier;
        } catch (Exception e) {
            Log.alwaysWarn("GeofenceWakeUpController", "Cannot create wake up notifier " + className + ": " + e);
            return null;
        }
    }

    public static List<WeakReference<CoverageObserver>> getObservers() {
        return observers;
    }

    /** Held weakly: an observer no longer referenced elsewhere is dropped. */
    public static void addObserver(CoverageObserver observer) {
        for (WeakReference<CoverageObserver> ref : observers) {
            if (ref.get() == null || ref.get() == observer) {
                observers.remove(ref);
            }
        }
        observers.add(new WeakReference<>(observer));
    }

    /** Starts the beacon coverage job; a null action keeps the job's previous one. */
    public static void startCoverageJob(Context context, String action) {
        JobIntentService.enqueueWork(context, AndroidCoverageJobService.class, COVERAGE_JOB_ID,
                new Intent(action));
    }
}
