package com.telmeno.naosdk.api;

/**
 * Asks the operating system for one location fix.
 */
public abstract class IOSLocationRequester {
    public abstract void requestLocation(IOSLocationRequestListener requestListener);
}
