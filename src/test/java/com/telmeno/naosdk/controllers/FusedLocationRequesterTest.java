/*
 * Tests FusedLocationRequester's one-shot location requests against Robolectric's shadow location
 * manager. Every listener waiting at the time of a fix gets one LocationFix. Once none are left,
 * the update listener is removed, so later fixes are ignored. With device location off, a last
 * known location serves the request at once or nothing is given. Without fine-location permission
 * nothing is registered. fix is shared with AndroidCoverageJobServiceTest.
 */
package com.telmeno.naosdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.telmeno.naosdk.api.IOSLocationRequestListener;
import com.telmeno.naosdk.api.LocationFix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FusedLocationRequesterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final List<LocationFix> fixes = new ArrayList<>();
    private final IOSLocationRequestListener listener = new IOSLocationRequestListener() {
        @Override
        public void onLocationResponse(LocationFix location, String appKey) {
            fixes.add(location);
        }
    };

    /**
     * Both clocks are set from one millisecond value; the elapsed time is in ns, so 1000 ms gives
     * 1,000,000,000 ns.
     */
    static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        return location;
    }

    @Test
    public void oneFixForEachWaitingListener() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FusedLocationRequester requester = new FusedLocationRequester(app);
        requester.requestLocation(listener);
        // The same listener asks twice, so two requests wait.
        requester.requestLocation(listener);
        locations.simulateLocation(fix(48.85, 2.35, 1000L));
        // This second fix reaches no one: the first one served both waiting requests and the
        // update listener was then removed.
        locations.simulateLocation(fix(45.0, 5.0, 5000L));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, fixes.size());
        assertEquals(48.85, fixes.get(1).getLatitude(), 1e-9);
        assertEquals(2.35, fixes.get(1).getLongitude(), 1e-9);
        // The second entry comes from the first fix, 48.85 at 1000 ms, so both requests were
        // served by it.
        assertEquals(1000L, fixes.get(1).getTime());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aListenerMayAskAgainFromItsCallback() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FusedLocationRequester requester = new FusedLocationRequester(app);
        // A request made from inside the callback is not served by the fix being delivered; it
        // waits for the next one.
        requester.requestLocation((location, appKey) -> {
            fixes.add(location);
            requester.requestLocation(listener);
        });
        locations.simulateLocation(fix(48.85, 2.35, 1000L));
        locations.simulateLocation(fix(45.0, 5.0, 5000L));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, fixes.size());
        // The first entry is 48.85 from the first fix, and the request made in the callback gets
        // 45.0 from the second.
        assertEquals(45.0, fixes.get(1).getLatitude(), 1e-9);
    }

    @Test
    public void deviceLocationOffGivesLastLocationOrNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setLocationEnabled(false);
        FusedLocationRequester requester = new FusedLocationRequester(app);
        // With location off and no last known location, the request gives nothing at once.
        requester.requestLocation(listener);
        assertTrue(fixes.isEmpty());

        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(43.3, 5.4, 2000L));
        // With location off, the GPS last known location serves the request at once, and no update
        // listener is registered.
        requester.requestLocation(listener);
        assertEquals(1, fixes.size());
        assertEquals(43.3, fixes.get(0).getLatitude(), 1e-9);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // Without any location provider the request ends, and a later one is served.
        locations.removeProvider(LocationManager.GPS_PROVIDER);
        locations.removeProvider(LocationManager.NETWORK_PROVIDER);
        requester.requestLocation(listener);
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // After GPS is enabled again, this request waits for a live fix. The count of 2 below
        // shows the request made with no provider was dropped, not served later.
        requester.requestLocation(listener);
        locations.simulateLocation(fix(45.0, 5.0, 5000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, fixes.size());
        assertEquals(45.0, fixes.get(1).getLatitude(), 1e-9);
    }

    @Test
    public void nothingWithoutFineLocationPermission() {
        // No permission is granted here, so no update listener is registered and the simulated fix
        // reaches no one.
        new FusedLocationRequester(app).requestLocation(listener);
        locations.simulateLocation(fix(48.85, 2.35, 1000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fixes.isEmpty());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
