package com.telmeno.naosdk.api;

/**
 * A circular GPS geofence of a site, as read from the app's data: centre, radius in metres and
 * the location timeout that goes with it.
 */
public class GeofenceOS {
    private final String name;
    private final double lat;
    private final double lon;
    private final float radius;
    private final int locationTimeout;

    public GeofenceOS(String name, double lat, double lon, float radius, int locationTimeout) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        this.locationTimeout = locationTimeout;
    }

    public String getName() { return name; }

    public double getLat() { return lat; }

    public double getLon() { return lon; }

    public float getRadius() { return radius; }

    public int getLocationTimeout() { return locationTimeout; }
}
