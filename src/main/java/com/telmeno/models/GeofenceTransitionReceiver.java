package com.telmeno.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmeno.naosdk.controllers.AndroidGeofencingJobService;

/**
 * Receives the GPS geofencing PendingIntent and hands the transition to AndroidGeofencingJobService.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidGeofencingJobService.enqueueWork(context, intent);
    }
}
