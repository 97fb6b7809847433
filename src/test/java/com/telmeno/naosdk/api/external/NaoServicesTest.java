/*
 * Drives NaoService end to end under Robolectric. setUp grants the location permissions and writes
 * a cloud folder holding key1/app.json. Each test points NAOServicesConfig's root URL either at
 * that folder through a file: URL, or at an unreachable host reached through a local HTTP proxy.
 * It then builds handles bound to NaoService, synchronizes and starts them, and feeds simulated
 * GPS fixes or Wi-Fi scan results. The listener classes record each callback as a string in
 * arrival order. await pumps the main looper until the expected entries appear, since the services
 * work on their own threads. tearDown destroys the service and waits for the Wi-Fi scan receiver
 * to unregister, so no receiver carries over into the next test.
 */
package com.telmeno.naosdk.api.external;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.syrivel.android.geolocation.telmeno.service.NaoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NaoServicesTest {

    /**
     * One site of radius 150 and one alert of radius 15 share a centre. A fix at latitude 48.8566
     * is inside both, and 48.87 is about 1.5 km north, outside both.
     */
    static final String APP_JSON = "{\"sites\":[{\"name\":\"hall-1\",\"lat\":48.8566,\"lon\":2.3522,\"radius\":150}],"
            + "\"alerts\":[{\"name\":\"zone-12\",\"lat\":48.8566,\"lon\":2.3522,\"radius\":15}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NaoService> service;
    private File cloud;

    /** Records what the services report. */
    static class Events implements NAOSyncListener, NAOSensorsListener {
        /**
         * Synchronized because callbacks come from service threads while the test thread reads the
         * list.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<String>());
        boolean has(String event) { return list.contains(event); }
        public void onSynchronizationSuccess() { list.add("sync ok"); }
        public void onSynchronizationFailure(NAOERRORCODE code, String text) { list.add("sync " + code); }
        public void onError(NAOERRORCODE code, String text) { list.add("error " + code); }
        public void requiresCompassCalibration() { list.add("compass"); }
        public void requiresWifiOn() { list.add("wifi"); }
        public void requiresBLEOn() { list.add("ble"); }
        public void requiresLocationOn() { list.add("location"); }
    }

    /**
     * Records each fix by its latitude, plus site enter and exit and fix status names, so one list
     * shows their order.
     */
    static class LocationEvents extends Events implements NAOLocationListener {
        public void onLocationChanged(Location location) { list.add("fix " + location.getLatitude()); }
        public void onEnterSite(String site) { list.add("enter " + site); }
        public void onExitSite(String site) { list.add("exit " + site); }
        public void onLocationStatusChanged(TNAOFIXSTATUS status) { list.add(status.name()); }
    }

    static class GeofencingEvents extends Events implements NAOGeofencingListener {
        public void onFireNaoAlert(NaoAlert alert) { list.add("alert " + alert.getContent()); }
    }

    /**
     * Runs the main looper and the clock until the condition holds (at most 60 s of real time, for
     * slow machines): the services work on their own threads.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so a condition that already holds returns at
        // once. Each round advances the looper clock by 100 ms and sleeps 20 ms of real time so
        // the worker threads can run.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !condition.call(); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold when the 60 s run out.
        assertTrue(condition.call());
    }

    @Before
    public void setUp() throws Exception {
        // Without these permissions the services get no device fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        cloud = folder.newFolder("cloud");
        // The file is laid out as root, then the key, then app.json, the same path the HTTP test
        // sees requested.
        new File(cloud, "key1").mkdirs();
        Files.write(new File(cloud, "key1/app.json").toPath(), APP_JSON.getBytes(UTF_8));
    }

    @After
    public void tearDown() throws Exception {
        // service stays null in a test that never creates a running one.
        if (service != null) service.destroy();
        // The Wi-Fi sensor stops on its own thread.
        await(() -> scanReceiver(app) == null);
    }

    /** A device fix, 10 s after the last one (fixes are asked every 1 s, 10 s in low power). */
    private void fix(double latitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.3522);
        // The fix is stamped with the shadow clock's current elapsed time, which the idle above
        // has just moved on.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void handlesSyncStartAndForwardTheDeviceFixes() throws Exception {
        // The service must exist before the handles bind to it and before the root URL is set on
        // it.
        service = Robolectric.buildService(NaoService.class).create();
        NAOServicesConfig.setRootURL("file:" + cloud.getPath());
        LocationEvents location = new LocationEvents();
        GeofencingEvents geofencing = new GeofencingEvents();
        // One recorder takes every callback the handle makes, so its list gives their relative
        // order.
        NAOLocationHandle locationHandle = new NAOLocationHandle(app, NaoService.class, "key1", location, location);
        NAOGeofencingHandle geofencingHandle = new NAOGeofencingHandle(app, NaoService.class, "key1", geofencing, geofencing);
        locationHandle.synchronizeData(location);
        geofencingHandle.synchronizeData(geofencing, true);
        await(() -> location.has("sync ok") && geofencing.has("sync ok"));
        // A successful synchronization copies app.json into the app's external ".nao/key1" folder.
        assertTrue(new File(app.getExternalFilesDir(".nao"), "key1/app.json").isFile());

        assertTrue(locationHandle.start());
        geofencingHandle.start();
        locationHandle.setPowerMode(TPOWERMODE.HIGH);
        geofencingHandle.setPowerMode(TPOWERMODE.HIGH);
        // Each handle runs its calls in order, so its power mode set means its start is done.
        await(() -> locationHandle.getPowerMode() == TPOWERMODE.HIGH && geofencingHandle.getPowerMode() == TPOWERMODE.HIGH
                && NAOServicesConfig.getPowerMode() == TPOWERMODE.HIGH);
        fix(48.8566);
        await(() -> location.has("enter hall-1") && geofencing.has("alert zone-12"));
        fix(48.87);
        await(() -> location.has("exit hall-1"));
        // The fix status change comes before the first fix, and each site enter or exit follows
        // the fix that caused it.
        assertEquals("[sync ok, NAO_FIX_AVAILABLE, fix 48.8566, enter hall-1, fix 48.87, exit hall-1]", location.list.toString());
        // Only the first fix lies within the 15 m alert, so the alert fires once.
        assertEquals("[sync ok, alert zone-12]", geofencing.list.toString());
    }

    @Test
    public void errorsWithoutServiceOrDataReachTheCaller() throws Exception {
        // Creating and destroying the service leaves no engine. The power mode then reads LOW and
        // starting measurement logging throws NAOException.
        Robolectric.buildService(NaoService.class).create().destroy();
        assertEquals(TPOWERMODE.LOW, NAOServicesConfig.getPowerMode());
        try {
            NAOServicesConfig.startLoggingMeasurements();
            fail();
        } catch (NAOException expected) {
        }
        LocationEvents events = new LocationEvents();
        // The key "key2" has no app.json in the cloud folder. Starting before any service exists
        // reports GENERIC_ERROR.
        NAOLocationHandle handle = new NAOLocationHandle(app, NaoService.class, "key2", events, events);
        handle.start();
        await(() -> events.has("error GENERIC_ERROR"));

        service = Robolectric.buildService(NaoService.class).create();
        NAOServicesConfig.setRootURL("file:" + cloud.getPath());
        // Synchronizing "key2" fails with INVALID_API_KEY, so the start that follows has no data
        // and reports MISSING_DATA.
        handle.synchronizeData(events);
        handle.start();
        await(() -> events.has("error MISSING_DATA"));
        assertEquals("[error GENERIC_ERROR, sync INVALID_API_KEY, error MISSING_DATA]", events.list.toString());
    }

    /** The receiver of the running Wi-Fi scanner, or null. */
    public static BroadcastReceiver scanReceiver(Application app) {
        // The receiver is found by its class-name suffix among all receivers registered on the
        // application.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver.getClass().getName().endsWith("ScanResultsReceiver")) return wrapper.broadcastReceiver;
        }
        return null;
    }

    @Test
    public void configurationReachesTheRunningEngine() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", exchange -> {
            // Each request is recorded as method, URI, Proxy-Authorization header and body. trim
            // removes the trailing space a request with an empty body would leave.
            requests.add((exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Proxy-Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).trim());
            // GET requests, which fetch app.json, are answered with APP_JSON; the log POST gets an
            // empty reply.
            byte[] reply = "GET".equals(exchange.getRequestMethod()) ? APP_JSON.getBytes(UTF_8) : new byte[0];
            // A length of -1 tells the server that the reply has no body.
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        proxy.start();
        try {
            service = Robolectric.buildService(NaoService.class).create();
            // A .invalid host never resolves, so every request has to go through the proxy, which
            // sees the absolute URI.
            NAOServicesConfig.setRootURL("http://nao-cloud.invalid/root");
            // The user and password arrive as a Basic Proxy-Authorization header, as built on the
            // auth line below.
            NAOServicesConfig.setProxy("localhost", proxy.getAddress().getPort(), "user", "secret");
            ScanResult result = new ScanResult();
            result.BSSID = "aa:bb:cc:dd:ee:ff";
            result.level = -60;
            // One scan result that the measurement log should record as a WIFI line.
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(result));
            NAOServicesConfig.startLoggingMeasurements();
            LocationEvents events = new LocationEvents();
            NAOLocationHandle handle = new NAOLocationHandle(app, NaoService.class, "key1", events, events);
            handle.synchronizeData(events);
            handle.start();
            await(() -> events.has("sync ok"));
            NAOServicesConfig.uploadNAOLogInfo("hello");
            File measures = new File(app.getExternalFilesDir(".nao"), "measures/measures.log");
            await(() -> {
                // The broadcast is sent again on every round because the scanner's receiver may
                // register after the first one. The wait ends once both requests (the app.json GET
                // and the log POST) are seen and the measurement line is in the log.
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                return requests.size() == 2 && measures.exists() && new String(Files.readAllBytes(measures.toPath()), UTF_8).contains(";WIFI;aa:bb:cc:dd:ee:ff;-60;");
            });
            String auth = "Basic " + Base64.encodeToString("user:secret".getBytes(UTF_8), Base64.NO_WRAP);
            assertEquals("GET http://nao-cloud.invalid/root/key1/app.json " + auth, requests.get(0));
            assertEquals("POST http://nao-cloud.invalid/root/key1/log " + auth + " hello", requests.get(1));

            assertNotNull(scanReceiver(app));
            // Bypassing the WIFI sensor stops the scanner, which unregisters its receiver.
            NAOServicesConfig.setSensorBypass("WIFI", true);
            await(() -> scanReceiver(app) == null);
            NAOServicesConfig.stopLoggingMeasurements();
        } finally {
            // The proxy is stopped even when an assertion fails.
            proxy.stop(0);
        }
    }
}
