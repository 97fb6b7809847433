// Stands in for Google Play services (com.google.android.gms.location), which this machine lacks.
package com.google.android.gms.location;

public class LocationSettingsStatusCodes {
    /** The device has no location provider that could serve the requests. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
