package com.syrivel.android.geolocation.telmeno.preference;

import android.support.v7.preference.PreferenceFragmentCompat;

import com.syrivel.atouch.infrastructure.android.preference.PreferenceBuilderFactory;
import com.syrivel.atouch.infrastructure.android.preference.PreferencesBuilder;

/**
 * This preference builder factory creates a builder that modify the TelmeNo preference screen according to the
 * permission states. It changes the titles, the icons, the geolocation activation
 */
public class TelmeNoPreferenceBuilderFactory implements PreferenceBuilderFactory {

    @Override
    public PreferencesBuilder createPreferenceBuilder(PreferenceFragmentCompat compat) {
        // Each call builds a new builder tied to this fragment. Its constructor reads the
        // fragment's activity, so call it once the fragment is attached.
        return new TelmeNoPreferenceBuilder(compat);
    }
}
