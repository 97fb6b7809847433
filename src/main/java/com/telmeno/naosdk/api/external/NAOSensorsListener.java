package com.telmeno.naosdk.api.external;

/**
 * Told when a sensor the services need is off or needs the user's help.
 */
public interface NAOSensorsListener {
    void requiresCompassCalibration();

    void requiresWifiOn();

    void requiresBLEOn();

    void requiresLocationOn();
}
