package com.telmeno.naosdk.api;

/**
 * Receives what a sensor measures, e.g. the text of a Wi-Fi scan (WifiScan.getData()).
 */
public interface ISensorObserver {
    void notifyOfNewData(TSENSORTYPE type, String data);
}
