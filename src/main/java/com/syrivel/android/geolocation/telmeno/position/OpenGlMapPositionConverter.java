/*
 * Decorates another PositionConverter, rescaling its floorplan-pixel position to the size of the
 * map area shown for that floorplan. The wrapped converter runs first; its floorplan selects the
 * area rectangle, and the ratio of that rectangle to the configuration's original image size gives
 * the x and y scales. The configuration is looked up by altitude, and when none is found the
 * result is GeolocationPosition.NULL, discarding the wrapped result.
 */
package com.syrivel.android.geolocation.telmeno.position;

import com.syrivel.android.geolocation.telmeno.configuration.TelmeNoConfigurationProvider;
import com.syrivel.android.geolocation.telmeno.configuration.TelmeNoHallConfiguration;
import com.syrivel.atouch.domain.geolocalization.GeolocationPosition;
import com.syrivel.atouch.domain.geolocalization.PositionConverter;
import com.syrivel.atouch.infrastructure.map.mapprovider.MapAreaSizeProvider;
import com.syrivel.domain.map.utils.Rect;

class OpenGlMapPositionConverter implements PositionConverter {
    public static final int MAX_ACCURACY_IN_METERS = 30;
    private PositionConverter decoratedObject;
    private TelmeNoConfigurationProvider configurationProvider;
    private MapAreaSizeProvider mapAreaSizeProvider;

    OpenGlMapPositionConverter(PositionConverter decoratedObject, MapAreaSizeProvider mapAreaSizeProvider, TelmeNoConfigurationProvider configurationProvider) {
        this.decoratedObject = decoratedObject;
        this.mapAreaSizeProvider = mapAreaSizeProvider;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public GeolocationPosition convert(double latitude, double longitude, double altitude, double accuracy, float bearing, Boolean hasBearing) {
        GeolocationPosition geolocationPosition = decoratedObject.convert(latitude, longitude, altitude, accuracy, bearing, hasBearing);
        TelmeNoHallConfiguration configuration = configurationProvider.resolveConfigurationFromAltitude(altitude);
        GeolocationPosition fixedCoordinatesGeolocation;
        if (configuration != null) {
            Rect bounds = mapAreaSizeProvider.getFloorplanRect(geolocationPosition.getFloorplan());
            // Example: a 2048-wide area over a 4096-wide original image gives xScale 0.5, so x
            // 1000 becomes 500.
            float xScale = (float) (bounds.width() /  configuration.getOriginalImageWidth());
            float yScale = (float) (bounds.height() / configuration.getOriginalImageHeight());
            // The bearing is read back through a strategy: rotate stores the given rotation, and
            // noBearingAvailable stores 0.
            BearingReaderStrategy bearingReaderStrategy = new BearingReaderStrategy();
            geolocationPosition.applyBearing(bearingReaderStrategy);
            // Accuracy is scaled by xScale only, so with unequal x and y scales the radius follows
            // the horizontal scale.
            float accuracyInPixels = (geolocationPosition.getAccuracy() * xScale);
            float xPosition = geolocationPosition.getX() * xScale;
            float yPosition = geolocationPosition.getY() * yScale;
            // The last two arguments are the raw accuracy in meters and the configuration's pixels
            // per meter, neither rescaled.
            fixedCoordinatesGeolocation = new TelmeNoGeolocationPosition(xPosition, yPosition,
                    accuracyInPixels, bearingReaderStrategy.bearing, hasBearing,
                    geolocationPosition.getFloorplan(), (float) accuracy, (float) configuration.getPixelsPerMeter());
        } else {
            fixedCoordinatesGeolocation = GeolocationPosition.NULL;
        }
        return fixedCoordinatesGeolocation;
    }

    private class BearingReaderStrategy implements GeolocationPosition.BearingStrategy {
        float bearing;

        @Override
        public void rotate(float rotation) {
            bearing = rotation;
        }

        @Override
        public void noBearingAvailable() {
            bearing = 0;
        }
    }
}
