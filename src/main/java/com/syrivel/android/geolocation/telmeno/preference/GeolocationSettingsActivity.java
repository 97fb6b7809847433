package com.syrivel.android.geolocation.telmeno.preference;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The geolocation settings screen: hosts {@link GeolocationSettingsFragment}.
 */
public class GeolocationSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GeolocationSettingsFragment())
                    .commit();
        }
    }
}
