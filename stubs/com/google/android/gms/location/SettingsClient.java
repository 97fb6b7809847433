// Stands in for Google Play services (com.google.android.gms.location), which this machine lacks.
// The settings check reads the device's LocationManager: a high-accuracy request needs GPS on,
// any other request GPS or network location on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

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
        boolean hasGps = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean hasNetwork = manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsOn = hasGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkOn = hasNetwork && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest locationRequest : request.requests) {
            boolean needsGps = locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
            if (needsGps ? !hasGps : !(hasGps || hasNetwork)) {
                return Task.forException(new ResolvableApiException(
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "No location provider on this device"));
            }
            if (needsGps ? !gpsOn : !(gpsOn || networkOn)) {
                return Task.forException(new ResolvableApiException(
                        CommonStatusCodes.RESOLUTION_REQUIRED, "Device location is off"));
            }
        }
        return Task.forResult(new LocationSettingsResponse());
    }
}
