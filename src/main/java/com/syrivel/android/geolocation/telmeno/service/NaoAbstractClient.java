/*
 * Runs a positioning SDK's geofencing, location and optional analytics services for an app and
 * forwards their events to subclass callbacks. Each service sits in a wrapper that checks whether
 * it may start, synchronizes data, starts the handle, and on failure retries after a delay that
 * grows with each attempt. Activity lifecycle callbacks switch every wrapped service to high power
 * when an activity resumes and to low power when one pauses. All handles share one requirements
 * listener, so compass calibration prompts are throttled across services.
 */
package com.syrivel.android.geolocation.telmeno.service;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.telmeno.naosdk.api.external.NAOAnalyticsHandle;
import com.telmeno.naosdk.api.external.NAOAnalyticsListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofencingHandle;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOServiceHandle;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.TPOWERMODE;

import java.util.ArrayList;

abstract class NaoAbstractClient {
    /**
     * Retry delays start at 5000 ms and grow by 2000 ms per failure, giving 5000, 7000, 9000 and
     * so on up to 121000 ms. Growth stops there because the cap check runs before each increment.
     */
    private static final int DEFAULT_RESTART_ON_FAILURE_INTERVAL_MS = 5000;
    private static final int MAX_RESTART_ON_FAILURE_INTERVAL_MS = 120000;
    private static final int RESTART_ON_FAILURE_INTERVAL_INCREMENT_MS = 2000;
    private final Context context;
    private final RequirementsListener requirementsListener;
    private final String serviceApiKey;
    private NaoServiceWrapper geofencingService;
    private NaoServiceWrapper locationService;
    private final ArrayList<NaoServiceWrapper> serviceWrappers = new ArrayList<>();
    
    /**
     * With no Bluetooth adapter the constructor returns early, so no lifecycle callbacks are
     * registered, afterConstruction is not called and no service is created.
     */
    NaoAbstractClient(Context context) {
        this.context = context;
        this.serviceApiKey = getApiKey();
        this.requirementsListener = new RequirementsListener();
        
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return;
        }
    
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new AppActivityEvents());
        // afterConstruction runs before start, so the subclass hook runs before any service
        // wrapper exists.
        afterConstruction();
        start();
    }
    
    protected abstract void afterConstruction();
    
    protected abstract String getApiKey();
    
    @SuppressWarnings("WeakerAccess")
    protected boolean hasGeolocation() {
        return true;
    }
    
    @SuppressWarnings("WeakerAccess")
    protected boolean hasBeacons() {
        return true;
    }
    
    @SuppressWarnings("WeakerAccess")
    protected boolean hasAnalytics() {
        return false;
    }
    
    /**
     * Rebuilds the wrappers from the hasBeacons, hasGeolocation and hasAnalytics flags, and each
     * new wrapper tries to start at once. Calling it again drops the old wrappers after cancelling
     * their pending retries.
     */
    void start() {
        // Cancelling retries first keeps the queued runnables of discarded wrappers from calling
        // tryStart later.
        stop();
        serviceWrappers.clear();
    
        if (hasBeacons()) {
            geofencingService = new NaoServiceWrapper(new NAOGeofencingHandle(context, NaoService.class, serviceApiKey,
                    new GeofencingListener(), requirementsListener), new NaoServiceStartResolver() {
                @Override
                public boolean canStart() {
                    return hasPermissionToStart();
                }
            });
            serviceWrappers.add(geofencingService);
        }
        else {
            // Cleared so the error listeners never reach a wrapper left from an earlier start when
            // beacons are now disabled.
            geofencingService = null;
        }
    
        if (hasGeolocation()) {
            locationService = new NaoServiceWrapper(new NAOLocationHandle(context, NaoService.class, serviceApiKey,
                    new LocationListener(), requirementsListener), new NaoServiceStartResolver() {
                @Override
                public boolean canStart() {
                    return hasPermissionToStart();
                }
            });
            serviceWrappers.add(locationService);
        }
        else {
            locationService = null;
        }
    
        // Analytics has no permission gate, and its error listener does nothing, so a failure
        // there triggers no retry.
        if (hasAnalytics()) {
            serviceWrappers.add(new NaoServiceWrapper(new NAOAnalyticsHandle(context, NaoService.class, serviceApiKey,
                    new AnalyticsListener(), requirementsListener), new NaoServiceStartResolver() {
                @Override
                public boolean canStart() {
                    return true;
                }
            }));
        }
    }
    
    /**
     * Both fine and coarse location must be granted; if either is missing, the geofencing and
     * location wrappers keep retrying with backoff.
     */
    protected boolean hasPermissionToStart() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Only cancels pending retries and clears each wrapper's started flag; it makes no call on the
     * SDK handles.
     */
    private void stop() {
        for (NaoServiceWrapper wrapper : serviceWrappers) {
            wrapper.stop();
        }
    }
    
    void pause() {
        for (NaoServiceWrapper wrapper : serviceWrappers) {
            wrapper.pause();
        }
    }
    
    void resume() {
        for (NaoServiceWrapper wrapper : serviceWrappers) {
            wrapper.resume();
        }
    }
    
    public abstract void onLocationChanged(Location location);
    
    public abstract void onZoneAlert(String zone);
    
    public abstract void onCalibrateCompass();
    
    public abstract void onLocationLost(Location location);
    
    public abstract void onLocationServiceAvailable(boolean available);
    
    public Context getContext() {
        return context;
    }
    
    static String getSdkVersion() {
        return NAOServicesConfig.getSoftwareVersion();
    }
    
    /**
     * Every resumed or paused activity in the application changes the power mode of all wrapped
     * services.
     */
    private class AppActivityEvents implements Application.ActivityLifecycleCallbacks {
        
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        
        }
        
        @Override
        public void onActivityStarted(Activity activity) {
        
        }
        
        @Override
        public void onActivityResumed(Activity activity) {
            resume();
        }
        
        @Override
        public void onActivityPaused(Activity activity) {
            pause();
        }
        
        @Override
        public void onActivityStopped(Activity activity) {
        
        }
        
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        
        }
        
        @Override
        public void onActivityDestroyed(Activity activity) {
        
        }
    }
    
    private interface NaoServiceStartResolver {
        boolean canStart();
    }
    
    /**
     * Holds one SDK handle and its start and retry state. The order is tryStart, then
     * synchronizeData, then a sync callback, then afterSynchronizeData, and a failure at any step
     * leads to restartOnFailure.
     */
    private class NaoServiceWrapper {
        private final Handler restartOnFailureTask;
        private final NAOServiceHandle handle;
        private final NaoServiceStartResolver startResolver;
        private final NAOSyncListener syncListener;
        /**
         * Created lazily and reused, so removeCallbacksAndMessages in stop cancels the one retry
         * that may be queued.
         */
        private Runnable restartOnFailureRunnable;
        /**
         * Set only when handle.start succeeds and cleared by stop, so a second sync success cannot
         * start an already started handle.
         */
        private boolean started;
        private int currentRestartOnFailureInterval;
        
        NaoServiceWrapper(@NonNull NAOServiceHandle handle, @NonNull NaoServiceStartResolver startResolver) {
            this.handle = handle;
            this.startResolver = startResolver;
            syncListener = new SyncDataListener();
            started = false;
            // Retries are posted to the looper of the thread that constructs the wrapper.
            restartOnFailureTask = new Handler(Looper.myLooper());
            
            setDefaultRestartOnFailureInterval();
            tryStart();
        }
        
        /**
         * Runs at construction and on each delayed retry. It syncs only when the resolver allows a
         * start, and otherwise schedules another retry.
         */
        void tryStart() {
            if (startResolver.canStart()) {
                // Clears any queued retry and the started flag before syncing, so a successful
                // sync always reaches handle.start.
                stop();
                handle.synchronizeData(syncListener);
            }
            else {
                restartOnFailure();
            }
        }
        
        /**
         * On success it applies high power and resets the delay to 5000 ms, so the next failure
         * backs off from the beginning again.
         */
        void afterSynchronizeData() {
            if (!started) {
                started = handle.start();
                if (started) {
                    resume();
                    setDefaultRestartOnFailureInterval();
                }
                else {
                    restartOnFailure();
                }
            }
        }
        
        /**
         * Posts the retry with the current delay, then grows the delay for the next failure. For
         * example, three straight failures wait 5000, 7000 and then 9000 ms.
         */
        void restartOnFailure() {
            // Removing earlier callbacks first ensures only one retry is pending at a time.
            stop();
            restartOnFailureTask.postDelayed(getRestartOnFailureRunnable(), currentRestartOnFailureInterval);
            increaseRestartOnFailureInterval();
        }
        
        void stop() {
            restartOnFailureTask.removeCallbacksAndMessages(null);
            started = false;
        }
        
        @NonNull
        @SuppressWarnings("NullableProblems")
        private Runnable getRestartOnFailureRunnable() {
            if (restartOnFailureRunnable == null) {
                restartOnFailureRunnable = new Runnable() {
                    @Override
                    public void run() {
                        tryStart();
                    }
                };
            }
            
            return restartOnFailureRunnable;
        }
        
        void pause() {
            handle.setPowerMode(TPOWERMODE.LOW);
        }
        
        void resume() {
            handle.setPowerMode(TPOWERMODE.HIGH);
        }
    
        /**
         * Stops adding once the interval passes 120000 ms. The last step goes from 119000 to
         * 121000, and that value then stays.
         */
        private void increaseRestartOnFailureInterval() {
            if (currentRestartOnFailureInterval <= MAX_RESTART_ON_FAILURE_INTERVAL_MS) {
                currentRestartOnFailureInterval = currentRestartOnFailureInterval + RESTART_ON_FAILURE_INTERVAL_INCREMENT_MS;
            }
        }
        
        private void setDefaultRestartOnFailureInterval() {
            currentRestartOnFailureInterval = DEFAULT_RESTART_ON_FAILURE_INTERVAL_MS;
        }
        
        /**
         * Both sync outcomes come back to the wrapper, so a failed sync is retried the same way as
         * a failed start.
         */
        private class SyncDataListener implements NAOSyncListener {
            @Override
            public void onSynchronizationSuccess() {
                afterSynchronizeData();
            }
            
            @Override
            public void onSynchronizationFailure(NAOERRORCODE code, String text) {
                restartOnFailure();
            }
        }
    }
    
    /**
     * Shared by all handles, so a calibration request from any service counts against the same 15
     * minute window.
     */
    private class RequirementsListener implements NAOSensorsListener {
        private final long INTERVAL_BETWEEN_CALIBRATIONS_MS = 15 * 60 * 1000;

        /**
         * Starting at zero means the first calibration request always passes the interval check.
         */
        private long lastCalibrateCompassRequestTime = 0;

        @Override
        public void requiresCompassCalibration() {
            // Prompts at most once every 900000 ms, and requests that arrive within that window
            // are dropped.
            if((System.currentTimeMillis() - lastCalibrateCompassRequestTime) > INTERVAL_BETWEEN_CALIBRATIONS_MS){
                lastCalibrateCompassRequestTime = System.currentTimeMillis();
                onCalibrateCompass();
            }
        }
        
        @Override
        public void requiresWifiOn() {
            Log.d(getClass().getSimpleName(), "requiresWifiOn");
        }
        
        @Override
        public void requiresBLEOn() {
            Log.d(getClass().getSimpleName(), "requiresBLEOn");
        }
        
        @Override
        public void requiresLocationOn() {
            Log.d(getClass().getSimpleName(), "requiresLocationOn");
        }
    }
    
    /**
     * Zone alerts pass only the alert content string to onZoneAlert.
     */
    private class GeofencingListener implements NAOGeofencingListener {
        @Override
        public void onFireNaoAlert(NaoAlert alert) {
            onZoneAlert(alert.getContent());
        }
        
        @Override
        public void onError(NAOERRORCODE errorCode, String text) {
            // Reads the field at call time, so the retry goes to whichever geofencing wrapper the
            // latest start created.
            geofencingService.restartOnFailure();
        }
    }
    
    private class LocationListener implements NAOLocationListener {
        @Override
        public void onLocationChanged(Location location) {
            NaoAbstractClient.this.onLocationChanged(location);
        }
        
        @Override
        public void onEnterSite(String siteName) { }
        
        @Override
        public void onExitSite(String siteName) { }
        
        @Override
        public void onLocationStatusChanged(TNAOFIXSTATUS status) {
            // Only NAO_FIX_AVAILABLE reports the service as available, and every other fix status
            // reports it as unavailable.
            onLocationServiceAvailable(status == TNAOFIXSTATUS.NAO_FIX_AVAILABLE);
        }
        
        @Override
        public void onError(NAOERRORCODE errorCode, String text) {
            // A location error sends the location wrapper through the same backoff as a failed
            // sync or start.
            locationService.restartOnFailure();
        }
    }
    
    @SuppressWarnings("EmptyMethod")
    private class AnalyticsListener implements NAOAnalyticsListener {
        @Override
        public void onError(NAOERRORCODE errorCode, String text) {
        
        }
    }
    
}
