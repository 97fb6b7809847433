/*
 * Assembles the converter the map uses. One configuration provider is read from the show database
 * and handed both to the TelmeNo converter and to the OpenGL converter that wraps it, along with a
 * map-size provider. Every call builds all of these anew.
 */
package com.syrivel.android.geolocation.telmeno.position;

import android.content.Context;

import com.syrivel.android.geolocation.telmeno.configuration.ConfigurationProviderFactory;
import com.syrivel.android.geolocation.telmeno.configuration.TelmeNoConfigurationProvider;
import com.syrivel.atouch.domain.geolocalization.PositionConverter;
import com.syrivel.atouch.infrastructure.map.mapprovider.MapSizeFactory;

/**
 * What the map asks for: a converter from fixes to positions in its own pixels.
 */
public final class MapPositionConverterFactory {
    private MapPositionConverterFactory() {
    }

    public static PositionConverter newPositionConverter(Context context) {
        // The same provider instance goes to both converters, so they work from one view of the
        // hall configuration.
        TelmeNoConfigurationProvider configurationProvider = ConfigurationProviderFactory.newConfigurationProvider(context);
        return new OpenGlMapPositionConverter(new TelmeNoPositionConverter(configurationProvider),
                MapSizeFactory.newProvider(context), configurationProvider);
    }
}
