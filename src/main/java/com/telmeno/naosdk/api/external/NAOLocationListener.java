/*
 * Receives location fixes, site entries and exits by site name, fix-status changes and service
 * errors.
 */
package com.telmeno.naosdk.api.external;

import android.location.Location;

public interface NAOLocationListener extends NAOServiceListener {
    void onLocationChanged(Location location);

    void onEnterSite(String siteName);

    void onExitSite(String siteName);

    void onLocationStatusChanged(TNAOFIXSTATUS status);
}
