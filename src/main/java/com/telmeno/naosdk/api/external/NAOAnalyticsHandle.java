/*
 * Builds the analytics handle: its provider, marked with NAOAnalyticsListener as its kind, starts
 * the app's NAO service as soon as it is constructed.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;

/**
 * Handle of the NAO analytics service.
 */
public class NAOAnalyticsHandle extends NAOServiceHandle<NAOServiceProvider> {

    public NAOAnalyticsHandle(Context context, Class<?> serviceClass, String apiKey,
            NAOAnalyticsListener listener, NAOSensorsListener sensorsListener) {
        provider = new NAOServiceProvider(context, serviceClass, apiKey, NAOAnalyticsListener.class, listener, sensorsListener);
    }
}
