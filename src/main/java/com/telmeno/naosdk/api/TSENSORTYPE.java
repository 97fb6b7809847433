package com.telmeno.naosdk.api;

/**
 * The sensors that feed the positioning engine.
 */
public enum TSENSORTYPE {
    WIFI
}
