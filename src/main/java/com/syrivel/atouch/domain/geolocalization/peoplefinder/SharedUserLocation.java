package com.syrivel.atouch.domain.geolocalization.peoplefinder;

import android.content.Context;

/**
 * A location the user shares: fills the caller's request and sends it, or cancels it.
 */
public interface SharedUserLocation {
    void share(Context context, ShareRequestAggregate aggregate);
}
