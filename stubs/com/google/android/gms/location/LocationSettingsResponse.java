// Stands in for Google Play services (com.google.android.gms.location), which this machine lacks.
package com.google.android.gms.location;

/** The settings the requests need are on. */
public class LocationSettingsResponse {
}
