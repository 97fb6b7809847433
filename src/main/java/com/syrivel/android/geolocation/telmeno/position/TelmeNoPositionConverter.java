/*
 * Converts latitude and longitude into floorplan pixel coordinates using the hall configuration
 * found by altitude. Position is an affine transform of the coordinates, accuracy is meters times
 * pixels per meter, and the bearing is turned into the floorplan's frame. With no configuration
 * the result is GeolocationPosition.NULL.
 */
package com.syrivel.android.geolocation.telmeno.position;

import com.syrivel.android.geolocation.telmeno.configuration.TelmeNoConfigurationProvider;
import com.syrivel.android.geolocation.telmeno.configuration.TelmeNoHallConfiguration;
import com.syrivel.atouch.domain.geolocalization.GeolocationPosition;
import com.syrivel.atouch.domain.geolocalization.PositionConverter;

class TelmeNoPositionConverter implements PositionConverter {
    private TelmeNoConfigurationProvider configurationProvider;


    TelmeNoPositionConverter(TelmeNoConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    @Override
    public GeolocationPosition convert(double latitude, double longitude, double altitude, double accuracy, float bearing, Boolean hasBearing) {
        TelmeNoHallConfiguration configuration = configurationProvider.resolveConfigurationFromAltitude(altitude);
        GeolocationPosition geolocationPosition;
        if (configuration != null) {
            // Example: lat 2, lon 3, latX 10, lonX 1, offsetX 5 gives x = 20 + 3 + 5 = 28; y uses
            // latY, lonY and offsetY the same way.
            float xPosition = (float) (latitude * configuration.getLatX() + longitude * configuration.getLonX() + configuration.getOffsetX());
            float yPosition = (float) (latitude * configuration.getLatY() + longitude * configuration.getLonY() + configuration.getOffsetY());
            // Example: 5 m accuracy at 20 pixels per meter gives a 100-pixel radius.
            float accuracyInPixels = (float) (configuration.getPixelsPerMeter() * accuracy);
            float bearingCorrected = correctBearing(bearing, hasBearing, configuration);
            geolocationPosition = new TelmeNoGeolocationPosition(xPosition, yPosition, accuracyInPixels,
                    bearingCorrected, hasBearing,
                    configuration.getFloorplanName(), (float) accuracy, (float) configuration.getPixelsPerMeter());
        } else {
            geolocationPosition = GeolocationPosition.NULL;
        }

        return geolocationPosition;
    }

    private static float correctBearing(float bearing, Boolean hasBearing, TelmeNoHallConfiguration configuration) {
        // Subtracts the hall's clockwise rotation: 90 with rotation 30 gives 60, and 10 gives -20,
        // since the result is not wrapped into 0–360. hasBearing is unboxed here, so it must not
        // be null.
        return hasBearing ? (bearing - (float) configuration.getBearingClockwiseRotation()) : 0;
    }
}
