/*
 * Adds the geolocation entry to a shared preference screen and keeps its title, icon and enabled
 * state in line with location and Bluetooth status. The constructor creates a PermissionManager
 * wired to the inner PermissionListener and records whether Bluetooth exists, which decides
 * whether the entry can be used at all. buildPreferenceView inflates the entry and sets its click
 * behavior. pausePreferenceView and resumePreferenceView stop and restart the manager's observers,
 * and the listener callbacks update the entry found during the build.
 */
package com.syrivel.android.geolocation.telmeno.preference;

import android.content.Intent;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.syrivel.android.geolocation.telmeno.R;
import com.syrivel.atouch.infrastructure.android.preference.PreferencesBuilder;
import com.syrivel.infrastructure.android.activity.permission.PermissionCallbacks;
import com.syrivel.infrastructure.android.activity.permission.PermissionManager;

/**
 * This class allow to build a preference from the geolocation preference.
 *
 * Instances are created by {@link TelmeNoPreferenceBuilderFactory}
 *
 */
class TelmeNoPreferenceBuilder implements PreferencesBuilder {

    /**
     * The preference screen where the geolocation option will be added
     */
    private final PreferenceFragmentCompat preferenceFragment;
    /**
     * The permission manager handle the different device location permissions.
     */
    private final PermissionManager permissionManager;
    /**
     * Tells if geolocation is available on this device.
     */
    private final boolean canUseGeolocation;

    /**
     * Set by buildPreferenceView; the listener callbacks write their title and icon to this entry.
     */
    private Preference preference;

    /**
     * Default constructor
     *
     * @param preferenceFragment The preference screen to be updated
     */
    TelmeNoPreferenceBuilder(PreferenceFragmentCompat preferenceFragment) {
        this.preferenceFragment = preferenceFragment;
        this.permissionManager = PermissionManager.newInstance(preferenceFragment.getActivity(), new PermissionListener());
        // Geolocation here depends on Bluetooth hardware being present; the value is fixed once
        // the object is constructed.
        canUseGeolocation = permissionManager.bluetoothExists();
    }

    @Override
    public void buildPreferenceView(String rootKey) {
        preferenceFragment.addPreferencesFromResource(R.xml.telmeno_preference);
        preference = preferenceFragment.findPreference(preferenceFragment.getString(R.string.telmeno_geolocation_preference_key));
        if (preference == null){
            return;
        }

        // Reports the current location status to the manager once, before any click listener is
        // attached.
        permissionManager.fireLocationStatusChanged(permissionManager.isLocationEnabled());
        if (canUseGeolocation) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The settings activity opens when location is enabled or when live is not
                    // shown; only when live is shown and location is off does the click lead to
                    // the device location permission screen instead.
                    boolean shouldActivationIntentBeStarted = permissionManager.isLocationEnabled() || !permissionManager.isShowLive();

                    if (shouldActivationIntentBeStarted) {
                        Intent geolocationIntent = new Intent(preferenceFragment.getActivity(), GeolocationSettingsActivity.class);
                        preferenceFragment.startActivity(geolocationIntent);
                    } else {
                        permissionManager.showDeviceLocationPermissions(preferenceFragment.getActivity());
                    }

                    return false;
                }
            });
        } else {
            // Without Bluetooth, the entry stays on screen but cannot be clicked.
            preference.setEnabled(false);
        }
    }

    @Override
    public void pausePreferenceView() {
        if (canUseGeolocation) {
            permissionManager.resumeObservers(false);
        }
    }

    @Override
    public void resumePreferenceView() {
        if (canUseGeolocation) {
            permissionManager.resumeObservers(true);
        }
    }

    private class PermissionListener implements PermissionCallbacks {

        @Override
        public void onBluetoothStatusChanged(int state) {
            // The new Bluetooth state argument is ignored; the entry is re-evaluated from the
            // current location status, and that check reads Bluetooth state again.
            if (canUseGeolocation) {
                onLocationStatusChanged(permissionManager.isLocationEnabled());
            }
        }

        @Override
        public void onLocationStatusChanged(boolean isRegistered) {
            // Example: registered, Bluetooth off and live shown gives false, so with Bluetooth
            // present the title asks to enable geolocation and the icon is the warning. When live
            // is not shown, the entry is treated as available. The single & evaluates
            // isBluetoothEnabled even when isRegistered is false.
            boolean availGeoloc = (isRegistered & permissionManager.isBluetoothEnabled())
                    || !permissionManager.isShowLive();
            int titleResource = availGeoloc ? R.string.telmeno_geolocation_preference_title
                    : canUseGeolocation ? R.string.telmeno_geolocation_preference_title_enable
                    : R.string.telmeno_geolocation_preference_title_not_available;

            preference.setTitle(titleResource);
            preference.setIcon(availGeoloc ? R.drawable.ic_geolocation : R.drawable.ic_warning);
        }

        @Override
        public void onNotificationStatusChanged(boolean b) {
            //Nothing to do
        }
    }
}
