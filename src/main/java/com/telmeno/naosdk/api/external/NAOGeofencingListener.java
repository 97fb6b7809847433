/*
 * Receives geofencing errors and the NaoAlert objects the service raises.
 */
package com.telmeno.naosdk.api.external;

public interface NAOGeofencingListener extends NAOServiceListener {
    void onFireNaoAlert(NaoAlert alert);
}
