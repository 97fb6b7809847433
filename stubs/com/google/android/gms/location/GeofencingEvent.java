// Stands in for Google Play services (com.google.android.gms.location), which this machine lacks.
// Reads back what GeofencingClient put in the intent it sent.
package com.google.android.gms.location;

import android.content.Intent;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";

    private final int transition;

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /** Null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    /** True when the intent holds no transition. */
    public boolean hasError() {
        return transition == -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }
}
