/*
 * Follows the on-site wake-up through AndroidCoverageJobService. The app synchronizes demo-key
 * sites from a file cloud and enables the wake-up with OnSiteWakeUpTest's recording notifier. The
 * job then checks for the site enter and, after the on-site service starts, for the exit, as
 * simulated GPS fixes arrive. The observer records the enter and exit that
 * GeofenceWakeUpController reports, the notifier records its own calls, and both lists are
 * compared in order. awaitCoverage polls the job's static running flag because the job registers
 * and unregisters on its own threads.
 */
package com.telmeno.naosdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.syrivel.android.geolocation.telmeno.service.NaoService;
import com.telmeno.models.CoverageObserver;
import com.telmeno.naosdk.api.external.NAOAnalyticsHandle;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.NaoServicesTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidCoverageJobServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Filled by the observer below, in the order GeofenceWakeUpController calls it.
     */
    private final List<String> seen = new ArrayList<>();
    private final CoverageObserver observer = new CoverageObserver() {
        @Override public void onCoverageEnter() { seen.add("enter"); }
        @Override public void onCoverageExit() { seen.add("exit"); }
    };
    private ServiceController<NaoService> engine;

    /**
     * Unlike NaoServicesTest.await, this loop does not pump the looper; it only sleeps until the
     * flag matches, then asserts it.
     */
    private static void awaitCoverage(boolean running) throws InterruptedException {
        // The job registers and unregisters on its own threads; a slow machine gets up to 60 s.
        for (long end = System.currentTimeMillis() + 60000;
                System.currentTimeMillis() < end && AndroidCoverageJobService.isCoverageServiceRunning() != running; ) {
            Thread.sleep(20);
        }
        assertEquals(running, AndroidCoverageJobService.isCoverageServiceRunning());
    }

    private void fix(double lat, long time) {
        // The fix is built by FusedLocationRequesterTest.fix, where the time is in ms. Idling the
        // main looper delivers it to the registered listeners.
        locations.simulateLocation(FusedLocationRequesterTest.fix(lat, 2.35, time));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (engine != null) engine.destroy();
    }

    @Test
    public void coverageEnterAndExitReachObserversAndNotifier() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Notifier.calls is static, so it is cleared first so that calls made in other tests do
        // not leak in.
        OnSiteWakeUpTest.Notifier.calls.clear();
        // The app synchronizes its data (storing its key and service) and enables the wake-up.
        engine = Robolectric.buildService(NaoService.class).create();
        File cloud = folder.newFolder("cloud");
        OnSiteWakeUpTest.writeSites(cloud, "demo-key");
        NAOServicesConfig.setRootURL("file:" + cloud.getPath());
        List<String> synced = Collections.synchronizedList(new ArrayList<String>());
        // The analytics handle is used only to synchronize and store the key and service. It has
        // no listeners of its own, and a failure's text is recorded.
        new NAOAnalyticsHandle(app, NaoService.class, "demo-key", null, null).synchronizeData(new NAOSyncListener() {
            @Override public void onSynchronizationSuccess() { synced.add("ok"); }
            @Override public void onSynchronizationFailure(NAOERRORCODE code, String text) { synced.add(text); }
        });
        NaoServicesTest.await(() -> !synced.isEmpty());
        // Exactly one successful synchronization is expected before the wake-up is enabled.
        assertEquals(Arrays.asList("ok"), synced);
        NAOServicesConfig.enableOnSiteWakeUp(app, "demo-key", OnSiteWakeUpTest.Notifier.class, (status, message) -> { });
        GeofenceWakeUpController.addObserver(observer);
        AndroidCoverageJobService job = Robolectric.buildService(AndroidCoverageJobService.class).create().get();

        // Looking for the site: its first enter wakes the app and ends the coverage.
        job.onHandleWork(new Intent("action_check_enter"));
        awaitCoverage(true);
        // The test expects this fix to be inside the site written by writeSites. It fires one
        // enter on the observer and "enterBeacon" on the notifier.
        fix(48.8505, 1000L);
        assertEquals(Arrays.asList("enter"), seen);
        assertEquals(Arrays.asList("enterBeacon"), OnSiteWakeUpTest.Notifier.calls);
        Intent started = null;
        // Of all started services, the last intent aimed at AndroidCoverageService is kept so that
        // service can be built from it.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (AndroidCoverageService.class.getName().equals(intent.getComponent().getClassName())) started = intent;
        }
        assertNotNull(started);
        awaitCoverage(false);

        // On site, the exit check reports the exit at the first fix outside the site.
        ServiceController<AndroidCoverageService> onSite = Robolectric.buildService(AndroidCoverageService.class, started).create().startCommand(0, 1);
        assertTrue(AndroidCoverageService.isRunning());
        // The service runs in the foreground with a notification that has a small icon.
        assertNotNull(shadowOf(onSite.get()).getLastForegroundNotification().getSmallIcon());
        job.onHandleWork(new Intent("action_check_exit"));
        awaitCoverage(true);
        // A fix 200 s later that lies outside the site triggers the exit.
        fix(48.87, 200000L);
        assertEquals(Arrays.asList("enter", "exit"), seen);
        // The exit adds "exitBeacon" and then "exitCoverage" to the notifier's calls.
        assertEquals(Arrays.asList("enterBeacon", "exitBeacon", "exitCoverage"), OnSiteWakeUpTest.Notifier.calls);
        // The exit makes the on-site service stop itself; destroying it then clears the running
        // flag.
        assertTrue(shadowOf(onSite.get()).isStoppedBySelf());
        awaitCoverage(false);
        onSite.destroy();
        assertFalse(AndroidCoverageService.isRunning());
    }
}
