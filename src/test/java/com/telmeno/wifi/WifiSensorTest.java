package com.telmeno.wifi;

import static com.telmeno.naosdk.api.external.NaoServicesTest.await;
import static com.telmeno.naosdk.api.external.NaoServicesTest.scanReceiver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WifiSensorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scansReachListenerAndObserverThroughResetUntilStopped() throws Exception {
        ScanResult result = new ScanResult();
        result.BSSID = "aa:bb:cc:dd:ee:ff";
        result.SSID = "hall";
        result.level = -60;
        result.frequency = 2412;
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        wifi.setScanResults(Collections.singletonList(result));
        List<String> observed = Collections.synchronizedList(new ArrayList<String>());
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        Set<String> threads = Collections.synchronizedSet(new HashSet<String>());
        WifiSensor sensor = new WifiSensor(new ContextWrapper(app), (type, data) -> observed.add(type + " " + data), false);
        sensor.setListener(scan -> {
            threads.add(Thread.currentThread().getName());
            heard.add(scan.getData());
        });

        sensor.start();
        // A second start while running keeps the one scanner.
        sensor.start();
        await(() -> scanned(observed, heard));
        assertTrue(observed.get(0).startsWith("WIFI aa:bb:cc:dd:ee:ff;-60;2412;hall;"));
        assertEquals(observed.get(0), "WIFI " + heard.get(0));

        // Without results a reset goes through: the scanner restarts, with a new receiver.
        BroadcastReceiver receiver = scanReceiver(app);
        wifi.setScanResults(Collections.<ScanResult>emptyList());
        // Once a scan is delivered, no earlier result is left to cancel the reset.
        observed.clear();
        heard.clear();
        await(() -> scanned(observed, heard));
        sensor.reset();
        await(() -> scanReceiver(app) != null && scanReceiver(app) != receiver);
        wifi.setScanResults(Collections.singletonList(result));
        observed.clear();
        heard.clear();
        await(() -> scanned(observed, heard));

        // stop waits only 200 ms for the sensor's thread, which may be slower.
        sensor.stop();
        await(() -> !sensor.isRunning() && scanReceiver(app) == null);
        assertEquals(0, wifi.getActiveLockCount());
        // Scans are delivered on the sensor's own thread, never beside a stop.
        assertEquals(Collections.singleton("WS_Thread"), threads);
        observed.clear();
        heard.clear();
        for (int i = 0; i < 5; i++) {
            assertFalse(scanned(observed, heard));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void optimizedModeTurnsNetworksOffOnEachStartAndADataResetLeavesWifiOn() throws Exception {
        WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager wifi = shadowOf(manager);
        WifiConfiguration hall = new WifiConfiguration();
        hall.SSID = "\"hall\"";
        int id = manager.addNetwork(hall);
        manager.enableNetwork(id, false);
        WifiSensor sensor = new WifiSensor(new ContextWrapper(app), (type, data) -> { }, true);

        for (int start = 0; start < 2; start++) {
            sensor.start();
            await(sensor::isRunning);
            assertFalse(wifi.isNetworkEnabled(id));
            if (start == 0) {
                // Mobile data lost for long: Wi-Fi is switched off and on again.
                sensor.resetFromDataSuggestion();
                assertTrue(manager.isWifiEnabled());
            } else {
                // The reset left pending by the stop does not block a new one.
                BroadcastReceiver receiver = scanReceiver(app);
                sensor.reset();
                await(() -> sensor.isRunning() && scanReceiver(app) != null && scanReceiver(app) != receiver);
            }
            sensor.stop();
            await(() -> !sensor.isRunning());
            // The network is enabled again, not added a second time.
            assertTrue(wifi.isNetworkEnabled(id));
            assertEquals(1, manager.getConfiguredNetworks().size());
        }
    }

    /** Announces scan results, as the system does, and tells whether a scan was delivered. */
    private boolean scanned(List<String> observed, List<String> heard) {
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return !observed.isEmpty() && !heard.isEmpty();
    }
}
