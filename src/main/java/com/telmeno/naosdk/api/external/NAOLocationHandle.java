/*
 * Builds the location handle: its provider, marked with NAOLocationListener as its kind, starts
 * the app's NAO service as soon as it is constructed.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;

/**
 * Handle of the NAO location service.
 */
public class NAOLocationHandle extends NAOServiceHandle<NAOServiceProvider> {

    public NAOLocationHandle(Context context, Class<?> serviceClass, String apiKey,
            NAOLocationListener listener, NAOSensorsListener sensorsListener) {
        provider = new NAOServiceProvider(context, serviceClass, apiKey, NAOLocationListener.class, listener, sensorsListener);
    }
}
