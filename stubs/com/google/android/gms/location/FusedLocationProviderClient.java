// Stands in for Google Play services (com.google.android.gms.location), which this machine lacks.
// Fused location here is the GPS and network providers of the device's LocationManager together;
// the last location is the newest fix either of them kept.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    // Play services keeps the requests of the whole device, whichever client made them.
    private static final Map<LocationCallback, LocationListener> REQUESTS = new HashMap<>();
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    static List<String> providers(LocationManager manager) {
        List<String> providers = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Each fix of either provider reaches the callback on the looper (main looper if null). */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationManager manager = locationManager();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        try {
            for (String provider : providers(manager)) {
                manager.requestLocationUpdates(provider, request.getMinTime(), 0f, listener,
                        looper != null ? looper : Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            return Task.forException(e);
        }
        synchronized (REQUESTS) {
            REQUESTS.put(callback, listener);
        }
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (REQUESTS) {
            listener = REQUESTS.remove(callback);
        }
        if (listener != null) {
            locationManager().removeUpdates(listener);
        }
        return Task.forResult(null);
    }

    /** The newest fix kept by the providers, or null when there is none. */
    public Task<Location> getLastLocation() {
        LocationManager manager = locationManager();
        Location last = null;
        try {
            for (String provider : providers(manager)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (SecurityException e) {
            return Task.forException(e);
        }
        return Task.forResult(last);
    }
}
