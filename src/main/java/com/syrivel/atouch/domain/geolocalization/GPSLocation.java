/*
 * Immutable geographic fix of five doubles, built only through newGPSLocation because the
 * constructor is private.
 */
package com.syrivel.atouch.domain.geolocalization;

/**
 * A geographic location. NULL stands for none and is only equal to itself.
 */
public class GPSLocation {
    /**
     * Its fields are all zero, the same as a real fix at 0, 0 with zero accuracy, so test for it
     * with == NULL; equals is not overridden and compares identity.
     */
    public static final GPSLocation NULL = new GPSLocation(0, 0, 0, 0, 0);

    private final double accuracy;
    private final double latitude;
    private final double altitude;
    private final double longitude;
    private final double bearing;

    private GPSLocation(double accuracy, double latitude, double altitude, double longitude, double bearing) {
        this.accuracy = accuracy;
        this.latitude = latitude;
        this.altitude = altitude;
        this.longitude = longitude;
        this.bearing = bearing;
    }

    /**
     * Argument order is accuracy, latitude, altitude, longitude, bearing, so latitude and
     * longitude are not adjacent.
     */
    public static GPSLocation newGPSLocation(double accuracy, double latitude, double altitude, double longitude, double bearing) {
        return new GPSLocation(accuracy, latitude, altitude, longitude, bearing);
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getBearing() {
        return bearing;
    }
}
