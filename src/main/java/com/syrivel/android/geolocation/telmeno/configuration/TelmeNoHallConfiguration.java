/*
 * An immutable hall level. It can only be made through TelmeNoHallConfigurationBuilder.build(),
 * since its constructor is package-private. It holds the linear map from latitude and longitude to
 * pixels of the floorplan's original image, together with the image size, the scale and the
 * rotation. As a worked example, with latX 1000, lonY 1000 and latY, lonX and both offsets 0, lat
 * 0.25 and lon 0.2 give x = 250 and y = 200.
 */
package com.syrivel.android.geolocation.telmeno.configuration;

/**
 * A hall level: x = lat * latX + lon * lonX + offsetX and y = lat * latY + lon * lonY + offsetY in
 * pixels of the floorplan's original image, its size and scale, and the floorplan's clockwise
 * rotation from north.
 */
public class TelmeNoHallConfiguration {
    private final String floorplanName;
    private final double altitude;
    /**
     * latX and lonX weigh latitude and longitude into x, and latY and lonY weigh them into y. The
     * offsets are added last.
     */
    private final double latX;
    private final double latY;
    private final double lonX;
    private final double lonY;
    private final double offsetX;
    private final double offsetY;
    /**
     * The size in pixels of the image the coefficients refer to, which is not necessarily the size
     * at which the map is drawn.
     */
    private final double originalImageWidth;
    private final double originalImageHeight;
    private final double pixelsPerMeter;
    private final double bearingClockwiseRotation;

    /**
     * Each value is copied once, so changing the builder afterwards leaves this object as it was.
     */
    TelmeNoHallConfiguration(TelmeNoHallConfigurationBuilder builder) {
        floorplanName = builder.floorplanName;
        altitude = builder.altitude;
        latX = builder.latX;
        latY = builder.latY;
        lonX = builder.lonX;
        lonY = builder.lonY;
        offsetX = builder.offsetX;
        offsetY = builder.offsetY;
        originalImageWidth = builder.originalImageWidth;
        originalImageHeight = builder.originalImageHeight;
        pixelsPerMeter = builder.pixelsPerMeter;
        bearingClockwiseRotation = builder.bearingClockwiseRotation;
    }

    public String getFloorplanName() {
        return floorplanName;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getLatX() {
        return latX;
    }

    public double getLatY() {
        return latY;
    }

    public double getLonX() {
        return lonX;
    }

    public double getLonY() {
        return lonY;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public double getOriginalImageWidth() {
        return originalImageWidth;
    }

    public double getOriginalImageHeight() {
        return originalImageHeight;
    }

    public double getPixelsPerMeter() {
        return pixelsPerMeter;
    }

    public double getBearingClockwiseRotation() {
        return bearingClockwiseRotation;
    }
}
