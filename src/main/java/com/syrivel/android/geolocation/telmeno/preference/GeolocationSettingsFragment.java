/*
 * Builds the geolocation settings screen from an XML resource and binds its entries to values kept
 * in a SharedPreferencesWrapper. onCreatePreferences inflates the screen, then
 * initPreferenceStates sets the shared fields before running the setup steps that read them: the
 * beacon toggles, the geolocation enable toggle, the availability-problem summary and the version
 * entry. Toggle clicks write their checked state back to the stored preferences. Repeated clicks
 * on the version entry switch a geolocation development mode on and off through PermissionManager,
 * and updateGeolocationDevModeStatus marks the category title to show the current mode.
 */
package com.syrivel.android.geolocation.telmeno.preference;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;

import com.syrivel.android.core.utils.DateUtils;
import com.syrivel.android.geolocation.telmeno.R;
import com.syrivel.atouch.infrastructure.android.SharedPreferencesWrapper;
import com.syrivel.infrastructure.android.activity.permission.PermissionManager;
import com.syrivel.infrastructure.android.db.SQLiteQueryFactory;

import java.util.Date;

/**
 * This fragment contains the setting handle the geolocation feature
 */
public class GeolocationSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Created in initPreferenceStates from the host activity; used to read live availability and
     * to switch development mode from the version entry's click listener.
     */
    private PermissionManager permissionManager;

    /**
     * Saved preferences
     */
    private SharedPreferencesWrapper sharedPrefs;

    /**
     * Counts the number of successive click on the preference to activate the
     * development mode.
     */
    private int devModeActivationClickCounter;
    /**
     * Threshold set to know when to activate the development mode
     */
    private int MAX_CLICKS_TO_ENABLE_GEOLOC_DEV_MODE;

    /**
     * The geolocation category.
     */
    private PreferenceCategory geolocPreferenceCategory;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The resource must be inflated before initPreferenceStates, since every setup step looks
        // its preference up with findPreference.
        addPreferencesFromResource(R.xml.telmeno_preference_screen);
        initPreferenceStates();
    }

    /**
     * Initialize the preferences states related to geolocation.
     */
    private void initPreferenceStates() {
        // These four fields are set first because the calls below depend on them: the category is
        // used by updateGeolocationDevModeStatus and initProblemsPreference, and the click
        // threshold and permission manager by the version entry's listener.
        sharedPrefs = new SharedPreferencesWrapper(getContext());
        MAX_CLICKS_TO_ENABLE_GEOLOC_DEV_MODE = getResources().getInteger(R.integer.telmeno_geolocation_dev_mode_clicks);
        geolocPreferenceCategory = (PreferenceCategory) findPreference(getString(R.string.telmeno_geolocation_category_key));
        permissionManager = PermissionManager.newInstance(getActivity());

        // Sets the category title before any other setup, so it already reflects the development
        // mode that PermissionManager reports.
        updateGeolocationDevModeStatus();
        initBeaconPreference();
        initEnabledPreference();
        initProblemsPreference();
        initVersionPreference();
    }

    private void initBeaconPreference() {
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(getString(R.string.telmeno_beacon_category_key));
        // When the layout has no beacon category, the whole beacon setup is skipped.
        if (preferenceCategory == null){
            return;
        }

        // The two beacon toggles are bound only when the beacon feature is included; otherwise the
        // else branch removes the whole category from the screen.
        if (PermissionManager.checkFeatureIncluded(getActivity(),
                PermissionManager.IncludedFeatures.BEACONS)) {
            final String beaconNotificationEnabledKey = getString(R.string.telmeno_beacon_preference_enable_key);
            final TwoStatePreference beaconNotificationEnabled = (TwoStatePreference) findPreference(beaconNotificationEnabledKey);
            // Reads with a default of true and writes the value straight back, so a key that was
            // never stored is saved as enabled the first time the screen opens.
            boolean enabled = sharedPrefs.readBoolean(beaconNotificationEnabledKey, true);
            beaconNotificationEnabled.setChecked(enabled);
            sharedPrefs.writeBoolean(beaconNotificationEnabledKey, enabled);
            beaconNotificationEnabled.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Copies the toggle's checked state into storage; returning false leaves
                    // further click handling to the preference framework.
                    if (beaconNotificationEnabled.isChecked()) {
                        sharedPrefs.writeBoolean(beaconNotificationEnabledKey, true);
                    } else {
                        sharedPrefs.writeBoolean(beaconNotificationEnabledKey, false);
                    }
                    return false;
                }
            });

            final TwoStatePreference repeatableBeaconNotification = (TwoStatePreference) findPreference(getString(R.string.telmeno_beacon_preference_repeatable_key));
            // Unlike the toggle above, this value is stored under a fixed literal key rather than
            // the preference's resource key, with a default of false, and it is again written back
            // so the default gets persisted.
            boolean repeatableEnabled = sharedPrefs.readBoolean("BEACON_NOTIFICATION_REPEATABLE", false);
            repeatableBeaconNotification.setChecked(repeatableEnabled);
            sharedPrefs.writeBoolean("BEACON_NOTIFICATION_REPEATABLE", repeatableEnabled);
            repeatableBeaconNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (repeatableBeaconNotification.isChecked()) {
                        sharedPrefs.writeBoolean("BEACON_NOTIFICATION_REPEATABLE", true);
                    } else {
                        sharedPrefs.writeBoolean("BEACON_NOTIFICATION_REPEATABLE", false);
                    }
                    return false;
                }
            });
        }
        else {
            getPreferenceScreen().removePreference(preferenceCategory);
        }
    }

    /**
     * Setup the preference to enable/disable the geolocation feature
     */
    private void initEnabledPreference() {
        final String prefKey = getString(R.string.telmeno_geolocation_preference_enable_key);
        TwoStatePreference preference = (TwoStatePreference) findPreference(prefKey);
        if (preference == null){
            return;
        }
        // A missing stored value counts as enabled.
        preference.setChecked(sharedPrefs.readBoolean(prefKey, true));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The listener casts to CheckBoxPreference, so the preference declared in XML
                // under this key has to be a checkbox, not just any two-state preference.
                final boolean isChecked = ((CheckBoxPreference) preference).isChecked();
                sharedPrefs.writeBoolean(prefKey, isChecked);
                return false;
            }
        });
    }

    /**
     * Setup the preference that show the planned date when the live feature
     * will be active
     */
    private void initProblemsPreference() {
        Context context = getActivity();
        Preference problemsPreference = findPreference(getString(R.string.telmeno_preference_problem_dates_key));
        if (problemsPreference == null){
            return;
        }
        // When live is shown, the explanation entry is not needed and is taken out of the
        // geolocation category; otherwise its summary is filled in.
        if (permissionManager.isShowLive()) {
            //The geolocation is available
            geolocPreferenceCategory.removePreference(problemsPreference);

        } else {
            //The geolocation is not available
            Date[] showDates = PermissionManager.getShowDates(context);
            // The summary template receives three dates in order: today, then the first and second
            // entries of getShowDates, so that array must hold at least two dates.
            String availableDate = DateUtils.formatShortDayShortMonthYear(context, new Date());
            String startDate = DateUtils.formatShortDayShortMonthYear(context, showDates[0]);
            String endDate = DateUtils.formatShortDayShortMonthYear(context, showDates[1]);

            String summary = context.getString(R.string.telmeno_preference_problem_summary);
            summary = String.format(summary, availableDate, startDate, endDate);

            problemsPreference.setSummary(summary);
        }
    }

    private void initVersionPreference() {
        String versionPreferenceKey = getString(R.string.telmeno_preference_version_key);
        Preference versionPreference = findPreference(versionPreferenceKey);
        if (versionPreference == null){
            return;

        }
        // The version name is read from shared preferences under the same key as the preference
        // itself.
        String versionName = sharedPrefs.readString(versionPreferenceKey);
        versionPreference.setTitle(R.string.preference_version_title);
        // The second placeholder gets the PDB version from the database, or -1 when that read
        // fails.
        versionPreference.setSummary(getString(R.string.telmeno_preference_version_summary, versionName, readIntegerFromDatabase(getContext())));

        // The counter encodes the mode: values up to the threshold count clicks toward enabling,
        // and threshold plus one means development mode is on, so the next click turns it off.
        devModeActivationClickCounter = 1;
        if (PermissionManager.isGeolocationDevMode(getContext())) {
            devModeActivationClickCounter = MAX_CLICKS_TO_ENABLE_GEOLOC_DEV_MODE + 1;
        }
        versionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Example with a threshold of 5: clicks one to four raise the counter from 1 to 5,
                // the fifth click enables development mode and sets it to 6, and the sixth click
                // disables it and resets it to 1.
                if (devModeActivationClickCounter < MAX_CLICKS_TO_ENABLE_GEOLOC_DEV_MODE) {
                    devModeActivationClickCounter += 1;
                } else if (devModeActivationClickCounter == MAX_CLICKS_TO_ENABLE_GEOLOC_DEV_MODE) {
                    permissionManager.enableGeolocationDevMode(true);
                    // Each mode change refreshes the category title right away.
                    updateGeolocationDevModeStatus();
                    devModeActivationClickCounter++;
                } else if (devModeActivationClickCounter > MAX_CLICKS_TO_ENABLE_GEOLOC_DEV_MODE) {
                    permissionManager.enableGeolocationDevMode(false);
                    updateGeolocationDevModeStatus();
                    devModeActivationClickCounter = 1;
                }
                return false;
            }
        });
    }

    /**
     * Request the version PDB in the database and return it's value as an Integer
     */
    public static int readIntegerFromDatabase(Context context) {
        int defaultVersion = -1;

        try {
            // Any exception, whether from building or running the query or from parsing a
            // non-numeric result, falls through to the catch and yields -1.
            String stringVersion = SQLiteQueryFactory.buildShowDataQuery(context, R.string.sql_req_get_telmeno_pdb_version).execForString("");
            return Integer.parseInt(stringVersion);

        } catch (Exception e) {
            return defaultVersion;
        }
    }

    /**
     * Updater method that is called to update the visual representation of the
     * preference group that contains the geolocation preferences.
     */
    private void updateGeolocationDevModeStatus() {
        // The title is reset from the resource before the marker is appended, so repeated calls
        // add at most one exclamation mark.
        geolocPreferenceCategory.setTitle(R.string.telmeno_geolocation_preference_title);
        if (PermissionManager.isGeolocationDevMode(getContext())) {
            geolocPreferenceCategory.setTitle(geolocPreferenceCategory.getTitle() + "!");
        }
    }
}
