package com.telmeno.models;

/**
 * Receives each Wi-Fi scan a WifiSensor delivers.
 */
public interface SensorListener {
    void onScan(WifiScan scan);
}
