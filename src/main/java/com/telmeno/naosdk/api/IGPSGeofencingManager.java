package com.telmeno.naosdk.api;

import java.util.ArrayList;

/**
 * Registers GPS geofences with the operating system, one group per provider name.
 */
public abstract class IGPSGeofencingManager {
    public abstract void registerGPSGeofences(ArrayList<GeofenceOS> geofenceList, String provider);
}
