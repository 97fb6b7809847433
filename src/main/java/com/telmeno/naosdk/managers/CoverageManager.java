package com.telmeno.naosdk.managers;

import android.content.ContextWrapper;
import android.os.Handler;

import com.telmeno.naosdk.api.external.NAOSensorsListener;

/**
 * Handed to the engine with a coverage client: what its beacon scans for the coverage run with,
 * the handler to report on, the listener told of a sensor that is off, and the context.
 */
public class CoverageManager {
    final Handler handler;
    final NAOSensorsListener sensorsListener;
    final ContextWrapper context;

    public CoverageManager(Handler handler, NAOSensorsListener sensorsListener, ContextWrapper context) {
        this.handler = handler;
        this.sensorsListener = sensorsListener;
        this.context = context;
    }
}
