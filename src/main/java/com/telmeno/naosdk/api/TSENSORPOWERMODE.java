package com.telmeno.naosdk.api;

/**
 * Power mode the engine asks of a sensor.
 */
public enum TSENSORPOWERMODE {
    LOW,
    HIGH
}
