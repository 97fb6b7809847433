package com.telmeno.naosdk.api.external;

/**
 * Whether the location service currently has a position fix.
 */
public enum TNAOFIXSTATUS {
    NAO_FIX_AVAILABLE,
    NAO_FIX_UNAVAILABLE
}
