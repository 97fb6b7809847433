package com.syrivel.atouch.infrastructure.android.preference;

/**
 * Adds a module's entries to the app's settings screen and follows that screen's lifecycle.
 */
public interface PreferencesBuilder {

    void buildPreferenceView(String rootKey);

    void pausePreferenceView();

    void resumePreferenceView();
}
