package com.telmeno.models;

/**
 * Told when the device comes into or leaves a site's beacon coverage. Added with
 * GeofenceWakeUpController.addObserver, which holds it weakly.
 */
public interface CoverageObserver {
    void onCoverageEnter();

    void onCoverageExit();
}
