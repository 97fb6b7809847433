package com.telmeno.naosdk.api.external;

/**
 * Power mode of the NAO services: HIGH while the app is in front, LOW otherwise.
 */
public enum TPOWERMODE {
    LOW,
    HIGH
}
