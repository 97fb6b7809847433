package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

/**
 * Told by the engine when the device comes into or leaves the beacon coverage of a site.
 */
public interface INAOCoverageClient {
    void onBeaconCoverageEnter(String regionId);

    void onBeaconCoverageExit();

    void onError(NAOERRORCODE errorCode, String message);

    void setEnterEventTimeout(int timeout);
}
