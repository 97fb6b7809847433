package com.telmeno.naosdk.api.external;

/**
 * An alert raised by the geofencing service when the device is in one of its zones.
 */
public class NaoAlert {

    private final String content;

    public NaoAlert(String content) {
        this.content = content;
    }

    public String getContent() { return content; }
}
