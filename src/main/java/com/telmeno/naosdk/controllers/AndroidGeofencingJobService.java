/*
 * Receives GPS geofence transitions as queued work and turns them into beacon coverage checks. An
 * enter sets the inside flag in preferences, tells the wake-up notifier if one is stored, and
 * always queues the coverage job with the enter check. An exit clears the flag, tells the
 * notifier, and queues the exit check only while AndroidCoverageService is running.
 */
package com.telmeno.naosdk.controllers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;

/**
 * Handles the GPS geofence transitions that GeofenceTransitionReceiver hands over. Entering a site's
 * area starts the beacon coverage job; leaving it while on site starts the job's exit check.
 */
public class AndroidGeofencingJobService extends JobIntentService {
    /**
     * The same job ID for every enqueueWork call, so all transitions are queued as work of one
     * job.
     */
    static final int JOB_ID = 0x4e414f32;
    private final String logTag = getClass().getSimpleName();

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AndroidGeofencingJobService.class, JOB_ID, work);
    }

    /**
     * Reads the flag onHandleWork stores; false when no transition has been stored yet.
     */
    public static boolean isInsideOsGeofence(Context context) {
        return PrefHelper.get(context, "inside_geofence_area", false);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A missing or failed event is logged and dropped, and the stored flag stays as it was.
        if (event == null || event.hasError()) {
            Log.alwaysWarn(logTag, "No geofence transition in " + intent);
            return;
        }
        // Only ENTER and EXIT are acted on; any other transition, such as dwell, is only logged.
        int transition = event.getGeofenceTransition();
        Log.writeToLog(logTag, "GPS geofence transition " + transition);
        NAOWakeUpNotifier wakeUp = GeofenceWakeUpController.getWakeUpNotifier(this);
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // The flag is saved before the coverage job is queued, so a read of isInsideOsGeofence
            // during that job sees the new value.
            PrefHelper.put(this, "inside_geofence_area", true);
            if (wakeUp != null) {
                wakeUp.onEnterGPSArea();
            }
            GeofenceWakeUpController.startCoverageJob(this, "action_check_enter");
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            PrefHelper.put(this, "inside_geofence_area", false);
            if (wakeUp != null) {
                wakeUp.onExitGPSArea();
            }
            // With no on-site service running there is no stay on site to end, so no exit check is
            // queued.
            if (AndroidCoverageService.isRunning()) {
                GeofenceWakeUpController.startCoverageJob(this, "action_check_exit");
            }
        }
    }
}
