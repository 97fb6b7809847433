// Stands in for Google Play services (com.google.android.gms.location), which this machine lacks.
// The settings check reads the device's LocationManager: the requests need GPS or network location
// on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (FusedLocationProviderClient.providers(manager).isEmpty()) {
            // Nothing the user could switch on would help, so this failure is not resolvable.
            return Task.forException(new ApiException(
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "No location provider on this device"));
        }
        for (String provider : FusedLocationProviderClient.providers(manager)) {
            if (manager.isProviderEnabled(provider)) {
                return Task.forResult(new LocationSettingsResponse());
            }
        }
        return Task.forException(new ResolvableApiException(CommonStatusCodes.RESOLUTION_REQUIRED, "Device location is off"));
    }
}
