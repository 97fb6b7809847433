/*
 * A mutable, fluent builder for TelmeNoHallConfiguration: each setter stores one value and returns
 * this. The fields are package-private so the configuration's constructor can read them directly.
 * A field that is never set stays 0, or null for floorplanName. build can be called more than
 * once, and each call takes an independent snapshot of the current values.
 */
package com.syrivel.android.geolocation.telmeno.configuration;

public class TelmeNoHallConfigurationBuilder {
    /**
     * Package-private and unvalidated, so any value, including null or NaN, passes through to the
     * built configuration.
     */
    String floorplanName;
    double altitude;
    double latX;
    double latY;
    double lonX;
    double lonY;
    double offsetX;
    double offsetY;
    double originalImageWidth;
    double originalImageHeight;
    double pixelsPerMeter;
    double bearingClockwiseRotation;

    public TelmeNoHallConfigurationBuilder setFloorplanName(String floorplanName) {
        this.floorplanName = floorplanName;
        return this;
    }

    public TelmeNoHallConfigurationBuilder setAltitude(double altitude) {
        this.altitude = altitude;
        return this;
    }

    public TelmeNoHallConfigurationBuilder setLatX(double latX) {
        this.latX = latX;
        return this;
    }

    public TelmeNoHallConfigurationBuilder setLatY(double latY) {
        this.latY = latY;
        return this;
    }

    public TelmeNoHallConfigurationBuilder setLonX(double lonX) {
        this.lonX = lonX;
        return this;
    }

    public TelmeNoHallConfigurationBuilder setLonY(double lonY) {
        this.lonY = lonY;
        return this;
    }

    public TelmeNoHallConfigurationBuilder setOffsetX(double offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public TelmeNoHallConfigurationBuilder setOffsetY(double offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    public TelmeNoHallConfigurationBuilder setOriginalImageWidth(double originalImageWidth) {
        this.originalImageWidth = originalImageWidth;
        return this;
    }

    public TelmeNoHallConfigurationBuilder setOriginalImageHeight(double originalImageHeight) {
        this.originalImageHeight = originalImageHeight;
        return this;
    }

    public TelmeNoHallConfigurationBuilder setPixelsPerMeter(double pixelsPerMeter) {
        this.pixelsPerMeter = pixelsPerMeter;
        return this;
    }

    public TelmeNoHallConfigurationBuilder setBearingClockwiseRotation(double bearingClockwiseRotation) {
        this.bearingClockwiseRotation = bearingClockwiseRotation;
        return this;
    }

    /**
     * The builder can be changed and built again; configurations built earlier keep the values
     * they were given.
     */
    public TelmeNoHallConfiguration build() {
        return new TelmeNoHallConfiguration(this);
    }
}
