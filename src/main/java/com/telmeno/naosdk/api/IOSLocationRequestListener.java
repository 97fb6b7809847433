package com.telmeno.naosdk.api;

/**
 * Receives the fix asked for with IOSLocationRequester, with the app key it is meant for.
 */
public interface IOSLocationRequestListener {
    void onLocationResponse(LocationFix location, String appKey);
}
