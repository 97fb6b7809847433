// Stands in for Google Play services (com.google.android.gms.location), which this machine lacks.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /** Oldest first. */
    public List<Location> getLocations() {
        return locations;
    }
}
