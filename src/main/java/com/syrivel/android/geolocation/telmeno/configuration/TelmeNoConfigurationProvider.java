package com.syrivel.android.geolocation.telmeno.configuration;

/**
 * Gives the hall configuration of a level, found by altitude or by floorplan, and the positioning
 * API key. The resolve methods return null when no hall matches.
 */
public interface TelmeNoConfigurationProvider {
    TelmeNoHallConfiguration resolveConfigurationFromAltitude(Double altitude);

    TelmeNoHallConfiguration resolveConfigurationFromFloorplan(String floorplanId);

    String resolveAPIKey();
}
