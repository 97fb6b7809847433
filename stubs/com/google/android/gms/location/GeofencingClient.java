// Stands in for Google Play services (com.google.android.gms.location), which this machine lacks.
// Geofencing of the device: the added geofences are kept (by request id) for the whole process, and
// while there are any, each fix of the device's LocationManager is checked against them. A fix that
// crosses a geofence sends its PendingIntent filled with the transition, which
// GeofencingEvent.fromIntent reads back. Geofences never expire here (the callers ask NEVER_EXPIRE).
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, Registration> REGISTERED = new LinkedHashMap<>();
    private static LocationManager device;
    private static LocationListener fixListener;
    private final Context context;

    private static final class Registration {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        Boolean inside; // null until the first fix

        Registration(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            return Task.forException(new SecurityException("Geofencing needs ACCESS_FINE_LOCATION"));
        }
        synchronized (REGISTERED) {
            checkDevice();
            for (Geofence geofence : request.geofences) {
                REGISTERED.put(geofence.getRequestId(), new Registration(geofence, pendingIntent, request.initialTrigger));
            }
            updateListening();
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (REGISTERED) {
            checkDevice();
            REGISTERED.keySet().removeAll(requestIds);
            updateListening();
        }
        return Task.forResult(null);
    }

    // The geofences belong to the device: a new LocationManager (another device) starts with none.
    private void checkDevice() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != device) {
            device = manager;
            REGISTERED.clear();
            fixListener = null;
        }
    }

    private void updateListening() {
        if (REGISTERED.isEmpty() && fixListener != null) {
            device.removeUpdates(fixListener);
            fixListener = null;
        } else if (!REGISTERED.isEmpty() && fixListener == null) {
            fixListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    onFix(location);
                }
            };
            for (String provider : FusedLocationProviderClient.providers(device)) {
                device.requestLocationUpdates(provider, 0L, 0f, fixListener, Looper.getMainLooper());
            }
        }
    }

    private void onFix(Location location) {
        Map<Intent, Registration> crossings = new LinkedHashMap<>();
        synchronized (REGISTERED) {
            for (Registration registration : REGISTERED.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        registration.geofence.latitude, registration.geofence.longitude, distance);
                // Each fix is judged at once by its point alone, ignoring its accuracy, and a
                // crossing is sent right away; Play services reports transitions on a best-effort
                // basis and often with some delay.
                boolean inside = distance[0] <= registration.geofence.radius;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                int wanted = registration.geofence.transitionTypes;
                if (registration.inside == null) {
                    wanted &= registration.initialTrigger;
                } else if (registration.inside == inside) {
                    wanted = 0;
                }
                registration.inside = inside;
                if ((wanted & transition) != 0) {
                    // The intent carries only the transition, one intent per crossed geofence;
                    // Play services' events also name the triggering geofences and the location.
                    crossings.put(new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition), registration);
                }
            }
        }
        for (Map.Entry<Intent, Registration> crossing : crossings.entrySet()) {
            try {
                crossing.getValue().pendingIntent.send(context, 0, crossing.getKey());
            } catch (PendingIntent.CanceledException e) {
                removeGeofences(Arrays.asList(crossing.getValue().geofence.getRequestId()));
            }
        }
    }
}
