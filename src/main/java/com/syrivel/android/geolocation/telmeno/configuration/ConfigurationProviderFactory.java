/*
 * Creates the configuration provider for the geolocation code. Each call builds a new
 * DatabaseConfigurationProvider over the given context.
 */
package com.syrivel.android.geolocation.telmeno.configuration;

import android.content.Context;

public final class ConfigurationProviderFactory {
    private ConfigurationProviderFactory() {
    }

    /**
     * A provider reading the show database.
     */
    public static TelmeNoConfigurationProvider newConfigurationProvider(Context context) {
        return new DatabaseConfigurationProvider(context);
    }
}
