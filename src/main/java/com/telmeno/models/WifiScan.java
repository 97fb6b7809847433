package com.telmeno.models;

import android.net.wifi.ScanResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The access points heard during one Wi-Fi scan, one per BSSID (a later result replaces an
 * earlier one of the same BSSID).
 */
public class WifiScan {

    private final Map<String, String> lines = new LinkedHashMap<>();

    /**
     * start and end are the times (ms) the scan was launched and its results arrived.
     */
    public synchronized void addResults(List<ScanResult> results, long start, long end) {
        if (results == null) {
            return;
        }
        for (ScanResult result : results) {
            lines.put(result.BSSID, result.BSSID + ";" + result.level + ";" + result.frequency + ";"
                    + result.SSID + ";" + start + ";" + end);
        }
    }

    public synchronized int size() { return lines.size(); }

    public synchronized void clear() { lines.clear(); }

    /**
     * What the observer receives: one line per access point,
     * "BSSID;level dBm;frequency MHz;SSID;scan start;scan end".
     */
    public synchronized String getData() {
        StringBuilder data = new StringBuilder();
        for (String line : lines.values()) {
            data.append(line).append('\n');
        }
        return data.toString();
    }
}
