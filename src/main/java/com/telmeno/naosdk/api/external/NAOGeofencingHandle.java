/*
 * Builds the geofencing handle: its provider, marked with NAOGeofencingListener as its kind,
 * starts the app's NAO service as soon as it is constructed.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;

/**
 * Handle of the NAO geofencing service.
 */
public class NAOGeofencingHandle extends NAOServiceHandle<NAOServiceProvider> {

    public NAOGeofencingHandle(Context context, Class<?> serviceClass, String apiKey,
            NAOGeofencingListener listener, NAOSensorsListener sensorsListener) {
        provider = new NAOServiceProvider(context, serviceClass, apiKey, NAOGeofencingListener.class, listener, sensorsListener);
    }
}
