/*
 * Stand-in for the core of the native positioning engine of the NAO SDK. It works from the
 * device's location fixes (android LocationManager) and the circles of the synchronized app.json:
 * - location services get each fix, the fix status, and the sites they enter and leave;
 * - geofencing services get a NaoAlert (content: the zone's name) when a fix enters an alert zone;
 * - coverage clients are told when fixes enter the first site and leave the last one; the engine
 *   keeps the sites it last reported covered, and a new coverage client starts from them;
 * - while a location service runs, the WifiSensor feeds this core (unless bypassed), and the
 *   measure logger writes what it reports; an unreliable magnetometer asks for a compass
 *   calibration.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.GeofenceOS;
import com.telmeno.naosdk.api.INAOCoverageClient;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.external.NAOAnalyticsListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOServiceProvider;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.wifi.WifiSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NaoCoreContext implements ISensorObserver, LocationListener {

    private static final String TAG = "NaoCoreContext";
    private static final long HIGH_POWER_INTERVAL_MS = 1000L;
    private static final long LOW_POWER_INTERVAL_MS = 10000L;

    /** The circles one service or client watches, and those that hold the last fix. */
    private static class Watch {
        final List<GeofenceOS> circles;
        final Set<String> inside = new HashSet<>();
        boolean fix;

        Watch(List<GeofenceOS> circles) {
            this.circles = circles;
        }

        /** Returns the circles the fix enters; those it leaves are added to left. */
        List<String> update(Location location, List<String> left) {
            List<String> entered = new ArrayList<>();
            float[] distance = new float[1];
            for (GeofenceOS circle : circles) {
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), circle.getLat(), circle.getLon(), distance);
                if (distance[0] <= circle.getRadius()) {
                    if (inside.add(circle.getName())) entered.add(circle.getName());
                } else if (inside.remove(circle.getName())) {
                    left.add(circle.getName());
                }
            }
            return entered;
        }
    }

    private final Context context;
    private final NaoContext naoContext;
    private final LocationManager locationManager;
    private final NaoMeasureLogger measureLogger;
    private final Set<TSENSORTYPE> bypassed = EnumSet.noneOf(TSENSORTYPE.class);
    private final Map<NAOServiceProvider, Watch> services = new LinkedHashMap<>();
    private final Map<INAOCoverageClient, Watch> coverageClients = new LinkedHashMap<>();
    private final Set<String> covered = new HashSet<>();
    private final Map<NAOServiceProvider, SensorEventListener> compassWatchers = new LinkedHashMap<>();
    private final ExecutorService uploader = Executors.newSingleThreadExecutor();
    private WifiSensor wifiSensor;
    private boolean wifiStarted;
    private long requestedInterval;

    NaoCoreContext(Context context, NaoContext naoContext) {
        this.context = context;
        this.naoContext = naoContext;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        measureLogger = new NaoMeasureLogger(new File(naoContext.dataDir(), "measures"));
    }

    public NaoMeasureLogger getMeasureLogger() { return measureLogger; }

    @Override
    public void notifyOfNewData(TSENSORTYPE type, String data) {
        measureLogger.log(type, data);
    }

    public void setSensorBypass(TSENSORTYPE type, boolean set) {
        synchronized (this) {
            if (set) bypassed.add(type); else bypassed.remove(type);
        }
        updateSensors();
    }

    /** Posts the text to <root URL>/<app key>/log (appended to that file for a file: root URL). */
    public void uploadNAOLogInfo(final String logInfo) {
        uploader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(naoContext.rootUrl() + "/" + PrefHelper.get(context, "[logger]logs_app_key", null) + "/log");
                    byte[] body = (logInfo + "\n").getBytes("UTF-8");
                    if ("file".equals(url.getProtocol())) {
                        new File(url.getPath()).getParentFile().mkdirs();
                        OutputStream out = new FileOutputStream(url.getPath(), true);
                        out.write(body);
                        out.close();
                    } else {
                        HttpURLConnection connection = (HttpURLConnection) naoContext.open(url);
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.close();
                        if (connection.getResponseCode() >= 300) {
                            throw new IOException("HTTP " + connection.getResponseCode());
                        }
                        connection.disconnect();
                    }
                    Log.writeToLog(TAG, "NAO log uploaded to " + url);
                } catch (Exception e) {
                    Log.alwaysError(TAG, "NAO log upload failed: " + e);
                }
            }
        });
    }

    void startService(NAOServiceProvider provider, List<GeofenceOS> circles) {
        synchronized (this) {
            if (!provider.is(NAOAnalyticsListener.class) && !requestUpdates()) {
                provider.notifyError(NAOERRORCODE.MISSING_PERMISSION, "Location permission not granted");
                return;
            }
            services.put(provider, new Watch(circles));
        }
        NAOSensorsListener sensorsListener = provider.getSensorsListener();
        if (provider.is(NAOLocationListener.class)) {
            updateSensors();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiStarted && sensorsListener != null && !wifiManager.isWifiEnabled()) {
                sensorsListener.requiresWifiOn();
            }
            watchCompass(provider, sensorsListener);
        }
        if (!provider.is(NAOAnalyticsListener.class) && sensorsListener != null && !locationOn()) {
            sensorsListener.requiresLocationOn();
        }
    }

    void stopService(NAOServiceProvider provider) {
        synchronized (this) {
            services.remove(provider);
            SensorEventListener compassWatcher = compassWatchers.remove(provider);
            if (compassWatcher != null) {
                ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(compassWatcher);
            }
            updateLocationUpdates();
        }
        updateSensors();
    }

    /** Readings of the magnetometer with unreliable accuracy ask the listener for a calibration. */
    private synchronized void watchCompass(NAOServiceProvider provider, final NAOSensorsListener sensorsListener) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensorsListener == null || magnetometer == null || compassWatchers.containsKey(provider)) {
            return;
        }
        SensorEventListener compassWatcher = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                    sensorsListener.requiresCompassCalibration();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        compassWatchers.put(provider, compassWatcher);
        sensorManager.registerListener(compassWatcher, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public boolean registerCoverageClient(INAOCoverageClient client, String appKey, CoverageManager coverageManager) {
        // The coverage of the stand-in comes from location fixes, not from the beacon scans the
        // CoverageManager would run.
        if (appKey == null || !naoContext.appJson(appKey).isFile()) {
            Log.alwaysWarn(TAG, "No data synchronized for " + appKey);
            return false;
        }
        synchronized (this) {
            if (!requestUpdates()) {
                client.onError(NAOERRORCODE.MISSING_PERMISSION, "Location permission not granted");
                return false;
            }
            Watch watch = new Watch(NaoContext.circles(naoContext.dataDir().getPath(), appKey, "sites"));
            watch.inside.addAll(covered);
            coverageClients.put(client, watch);
        }
        return true;
    }

    /** A coverage client running alone sets the power mode of the engine. */
    public synchronized void setCoverageClientPowerMode(TPOWERMODE powerMode, INAOCoverageClient client) {
        if (coverageClients.containsKey(client) && services.isEmpty()) {
            naoContext.setPowerMode(powerMode);
        }
    }

    public synchronized void unregisterCoverageClient(INAOCoverageClient client) {
        coverageClients.remove(client);
        updateLocationUpdates();
    }

    void applyPowerMode(TPOWERMODE powerMode) {
        synchronized (this) {
            updateLocationUpdates();
        }
        if (wifiSensor != null) {
            wifiSensor.setPowerMode(TSENSORPOWERMODE.valueOf(powerMode.name()));
        }
    }

    void destroy() {
        synchronized (this) {
            services.clear();
            coverageClients.clear();
            updateLocationUpdates();
        }
        updateSensors();
        measureLogger.stopLoggingMeasurements();
        uploader.shutdown();
    }

    /** Asks for fixes at the interval of the power mode; false without location permission. */
    private boolean requestUpdates() {
        long interval = naoContext.getPowerMode() == TPOWERMODE.HIGH ? HIGH_POWER_INTERVAL_MS : LOW_POWER_INTERVAL_MS;
        if (interval == requestedInterval) {
            return true;
        }
        try {
            for (String name : locationManager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(name)) {
                    locationManager.requestLocationUpdates(name, interval, 0f, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Log.alwaysError(TAG, e.toString());
            return false;
        }
        requestedInterval = interval;
        return true;
    }

    private void updateLocationUpdates() {
        boolean needed = !coverageClients.isEmpty();
        for (NAOServiceProvider provider : services.keySet()) {
            needed |= !provider.is(NAOAnalyticsListener.class);
        }
        if (needed) {
            requestUpdates();
        } else if (requestedInterval != 0) {
            locationManager.removeUpdates(this);
            requestedInterval = 0;
        }
    }

    /** Runs the Wi-Fi sensor while a location service runs and Wi-Fi is not bypassed. */
    private synchronized void updateSensors() {
        boolean wanted = !bypassed.contains(TSENSORTYPE.WIFI);
        boolean location = false;
        for (NAOServiceProvider provider : services.keySet()) {
            location |= provider.is(NAOLocationListener.class);
        }
        wanted &= location;
        if (wanted == wifiStarted) {
            return;
        }
        wifiStarted = wanted;
        if (wanted && wifiSensor == null) {
            wifiSensor = new WifiSensor(new ContextWrapper(context), this, false);
        }
        if (wanted) wifiSensor.start(); else wifiSensor.stop();
    }

    private boolean locationOn() {
        for (String name : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(name)) return true;
        }
        return false;
    }

    private synchronized Map<Object, Watch> watches() {
        Map<Object, Watch> watches = new LinkedHashMap<Object, Watch>(services);
        watches.putAll(coverageClients);
        return watches;
    }

    @Override
    public void onLocationChanged(Location location) {
        for (Map.Entry<Object, Watch> entry : watches().entrySet()) {
            Watch watch = entry.getValue();
            boolean wasInside = !watch.inside.isEmpty();
            List<String> left = new ArrayList<>();
            List<String> entered = watch.update(location, left);
            if (entry.getKey() instanceof INAOCoverageClient) {
                INAOCoverageClient client = (INAOCoverageClient) entry.getKey();
                if (!entered.isEmpty() || !left.isEmpty()) {
                    synchronized (this) {
                        covered.clear();
                        covered.addAll(watch.inside);
                    }
                }
                if (!wasInside && !entered.isEmpty()) client.onBeaconCoverageEnter(entered.get(0));
                if (wasInside && watch.inside.isEmpty()) client.onBeaconCoverageExit();
                continue;
            }
            NAOServiceProvider provider = (NAOServiceProvider) entry.getKey();
            if (provider.is(NAOLocationListener.class)) {
                NAOLocationListener locationListener = (NAOLocationListener) provider.getListener();
                if (!watch.fix) {
                    watch.fix = true;
                    locationListener.onLocationStatusChanged(TNAOFIXSTATUS.NAO_FIX_AVAILABLE);
                }
                locationListener.onLocationChanged(location);
                for (String site : left) locationListener.onExitSite(site);
                for (String site : entered) locationListener.onEnterSite(site);
            } else if (provider.is(NAOGeofencingListener.class)) {
                for (String zone : entered) ((NAOGeofencingListener) provider.getListener()).onFireNaoAlert(new NaoAlert(zone));
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (locationOn()) {
            return;
        }
        for (Map.Entry<Object, Watch> entry : watches().entrySet()) {
            if (entry.getKey() instanceof NAOServiceProvider
                    && ((NAOServiceProvider) entry.getKey()).is(NAOLocationListener.class)) {
                NAOServiceProvider service = (NAOServiceProvider) entry.getKey();
                if (entry.getValue().fix) {
                    entry.getValue().fix = false;
                    ((NAOLocationListener) service.getListener()).onLocationStatusChanged(TNAOFIXSTATUS.NAO_FIX_UNAVAILABLE);
                }
                if (service.getSensorsListener() != null) service.getSensorsListener().requiresLocationOn();
            }
        }
    }
}
