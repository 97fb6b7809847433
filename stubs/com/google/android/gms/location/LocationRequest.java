// Stands in for Google Play services (com.google.android.gms.location), which this machine lacks.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** The callers ask balanced power accuracy only, which GPS or network location serves. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** The shortest time between two fixes the LocationManager is asked for. */
    long getMinTime() {
        return Math.min(interval, fastestInterval);
    }
}
