// Stands in for Google Play services (com.google.android.gms.location), which this machine lacks.
// The callers' requests all need the same setting (device location on), so none is kept.
package com.google.android.gms.location;

public class LocationSettingsRequest {

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
