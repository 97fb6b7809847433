// Stands in for Google Play services (com.google.android.gms.location), which this machine lacks.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
