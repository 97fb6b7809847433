package com.telmeno.naosdk.api;

/**
 * One position fix handed to the SDK: time (ms), latitude and longitude in degrees, altitude (m),
 * accuracy (m) and bearing (degrees), and whether altitude and bearing are known.
 */
public class LocationFix {
    private final long time;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final double accuracy;
    private final double bearing;
    private final boolean hasAltitude;
    private final boolean hasBearing;

    public LocationFix(long time, double latitude, double longitude, double altitude, double accuracy,
                       double bearing, boolean hasAltitude, boolean hasBearing) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.bearing = bearing;
        this.hasAltitude = hasAltitude;
        this.hasBearing = hasBearing;
    }

    public long getTime() { return time; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
