package com.syrivel.android.geolocation.telmeno.position;

import com.syrivel.atouch.domain.geolocalization.GeolocationPosition;

/**
 * A position on a floorplan in pixels, with its accuracy in pixels. The accuracy in meters and the
 * pixels per meter the converters pass are not kept: nothing reads them.
 */
class TelmeNoGeolocationPosition implements GeolocationPosition {
    private final float x;
    private final float y;
    private final float accuracy;
    private final float bearing;
    private final boolean hasBearing;
    private final String floorplan;

    TelmeNoGeolocationPosition(float x, float y, float accuracy, float bearing, boolean hasBearing,
                               String floorplan, float accuracyInMeters, float pixelsPerMeter) {
        this.x = x;
        this.y = y;
        this.accuracy = accuracy;
        this.bearing = bearing;
        this.hasBearing = hasBearing;
        this.floorplan = floorplan;
    }

    @Override
    public String getFloorplan() {
        return floorplan;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public void applyBearing(BearingStrategy strategy) {
        if (hasBearing) {
            strategy.rotate(bearing);
        } else {
            strategy.noBearingAvailable();
        }
    }
}
