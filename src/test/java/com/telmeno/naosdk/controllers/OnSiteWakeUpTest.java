/*
 * Tests the on-site wake-up flow under Robolectric. A key's one site is written as JSON under the
 * app's external ".nao" folder. Fixes simulated on the shadow LocationManager cross the site's
 * geofence, and the resulting broadcast is read from the shadow application and run through the
 * geofencing job service by hand. The Notifier subclass records each callback in a static list.
 * setUp empties that list and JobIntentService's static enqueuer map before every test, so each
 * test starts clean. A second test checks that registration fails without location permission or
 * without site data.
 */
package com.telmeno.naosdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.GeofenceTransitionReceiver;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.NAOWakeUpRegistrationListener;
import com.telmeno.naosdk.api.external.TNAOWAKEUP_REGISTER_STATUS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OnSiteWakeUpTest {
    public static class Notifier extends NAOWakeUpNotifier {
        /**
         * The SDK is given only the class, never an instance, so calls land in a static list the
         * test can read; setUp clears it before each test.
         */
        static final List<String> calls = new ArrayList<>();
        @Override public void onEnterBeaconArea() { calls.add("enterBeacon"); }
        @Override public void onExitBeaconArea() { calls.add("exitBeacon"); }
        @Override public void onExitCoverage() { calls.add("exitCoverage"); }
        @Override public void onEnterGPSArea() { calls.add("enterGPS"); }
        @Override public void onExitGPSArea() { calls.add("exitGPS"); }
    }

    /** The data of the key under root: one site of 150 m around 48.85, 2.35. */
    static void writeSites(File root, String appKey) throws Exception {
        // Builds root/appKey/app.json; mkdirs is needed because the key folder does not exist yet
        // under a fresh application.
        File dir = new File(root, appKey);
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, "app.json"));
        writer.write("{\"sites\": [{\"name\": \"hall-1\", \"lat\": 48.85, \"lon\": 2.35, \"radius\": 150, \"locationTimeout\": 60}]}");
        writer.close();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used both to feed fixes and to check that no location listener was registered.
     */
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final List<TNAOWAKEUP_REGISTER_STATUS> statuses = new ArrayList<>();
    /**
     * Records statuses in call order, so index 1 is the status of the second enable or disable in
     * a test.
     */
    private final NAOWakeUpRegistrationListener listener = (status, message) -> statuses.add(status);

    @Before
    public void setUp() throws Exception {
        // JobIntentService keeps the enqueuer of each job, with the JobScheduler of the application
        // that first enqueued it, for the whole process; each test has an application of its own.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        Notifier.calls.clear();
        // The SDK reads the site for "demo-key" from this folder; "no-data-key" has no file there.
        writeSites(app.getExternalFilesDir(".nao"), "demo-key");
    }

    /** Runs the geofencing job on the last transition the geofencing PendingIntent broadcast. */
    private void handleLastTransition(int broadcastsBefore) {
        // Fixes reach listeners on the main looper, so it must run until idle before the
        // broadcasts are counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one new broadcast per crossing; a count of zero would mean no transition, and
        // two would mean a duplicate.
        assertEquals(broadcastsBefore + 1, sent.size());
        Intent transition = sent.get(sent.size() - 1);
        assertEquals(GeofenceTransitionReceiver.class.getName(), transition.getComponent().getClassName());
        // Runs the work at once on the transition intent instead of waiting for the JobScheduler
        // to start the service.
        Robolectric.buildService(AndroidGeofencingJobService.class).create().get().onHandleWork(transition);
    }

    @Test
    public void wakeUpFollowsGeofenceTransitionsUntilDisabled() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NAOServicesConfig.enableOnSiteWakeUp(app, "demo-key", Notifier.class, listener);
        assertEquals(Arrays.asList(TNAOWAKEUP_REGISTER_STATUS.REGISTERED), statuses);
        assertTrue(NAOServicesConfig.isWakeUpNotifierRegistered(app));

        // 0.0005° north is about 56 m and 0.0005° east about 37 m at this latitude, roughly 67 m
        // from the centre in all, inside 150 m, so an enter is expected.
        locations.simulateLocation(FusedLocationRequesterTest.fix(48.8505, 2.3505, 1000L));
        handleLastTransition(0);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // The job stays pending because its work was run above by hand, not by the scheduler.
        assertNotNull(jobs.getPendingJob(AndroidGeofencingJobService.JOB_ID));
        assertEquals(Arrays.asList("enterGPS"), Notifier.calls);
        assertTrue(AndroidGeofencingJobService.isInsideOsGeofence(app));
        assertNotNull(jobs.getPendingJob(GeofenceWakeUpController.COVERAGE_JOB_ID));

        // 0.02° north is about 2.2 km from the centre, well past 150 m, so this fix is an exit.
        locations.simulateLocation(FusedLocationRequesterTest.fix(48.87, 2.35, 2000L));
        handleLastTransition(1);
        assertEquals(Arrays.asList("enterGPS", "exitGPS"), Notifier.calls);
        assertFalse(AndroidGeofencingJobService.isInsideOsGeofence(app));

        NAOServicesConfig.disableOnSiteWakeUp(app, "demo-key", listener);
        assertEquals(TNAOWAKEUP_REGISTER_STATUS.UNREGISTERED, statuses.get(1));
        assertFalse(NAOServicesConfig.isWakeUpNotifierRegistered(app));
        // A fix right on the centre would be an enter if the geofence were still there; the
        // unchanged count of 2 shows it was removed.
        locations.simulateLocation(FusedLocationRequesterTest.fix(48.85, 2.35, 3000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void registrationErrors() throws Exception {
        // Permission is not granted yet, so registration must fail and leave no location listener
        // behind.
        NAOServicesConfig.enableOnSiteWakeUp(app, "demo-key", Notifier.class, listener);
        assertEquals(Arrays.asList(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR), statuses);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // This load happens while permission is still missing; it is repeated below once
        // permission is granted.
        GpsGeofenceManager manager = new GpsGeofenceManager(app);
        manager.loadGpsGeofences("demo-key");

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is granted now, but this key has no app.json, so registration still fails.
        NAOServicesConfig.enableOnSiteWakeUp(app, "no-data-key", Notifier.class, listener);
        assertEquals(TNAOWAKEUP_REGISTER_STATUS.REGISTER_ERROR, statuses.get(1));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // Loaded again once it may, the manager registers each site once.
        manager.loadGpsGeofences("demo-key");
        // Only "hall-1" is stored, so the site is listed once after both loads.
        assertEquals("hall-1", PrefHelper.get(app, "geofences_provider", ""));
    }
}
