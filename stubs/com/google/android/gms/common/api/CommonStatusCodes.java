// Stands in for Google Play services (com.google.android.gms.common.api), which this machine lacks.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    /** The user must act (e.g. turn device location on) before the call can succeed. */
    public static final int RESOLUTION_REQUIRED = 6;
}
