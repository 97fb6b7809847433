package com.syrivel.atouch.infrastructure.android.preference;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Creates the builder of a module's settings entries for the app's settings fragment.
 */
public interface PreferenceBuilderFactory {

    PreferencesBuilder createPreferenceBuilder(PreferenceFragmentCompat compat);
}
