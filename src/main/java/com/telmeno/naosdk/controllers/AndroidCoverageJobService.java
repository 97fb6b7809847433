/*
 * Watches for beacon coverage in the background and turns coverage events into calls to the app's
 * wake-up notifier and to registered coverage observers. Each work item ensures the NAO service
 * named in preferences is running, then registers one anonymous coverage client with the core
 * context. The client, executor, action and running flag are static and shared by every instance,
 * so registrations and unregistrations queue in order on one single-thread executor. onHandleWork
 * must run first, because it creates the executor, client and handler that the other methods use.
 * Below API 26, a main-looper timeout and, for the check-exit action, a polling thread end
 * coverage.
 */
package com.telmeno.naosdk.controllers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.ManifestUtils;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.models.CoverageObserver;
import com.telmeno.models.RegisterBackgroundScanReceiver;
import com.telmeno.naosdk.api.INAOCoverageClient;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.CoverageManager;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidCoverageJobService extends JobIntentService implements NAOSensorsListener {

    /**
     * Created once in onHandleWork and reused by later work; set back to null only after a
     * successful unregistration on the executor.
     */
    private static INAOCoverageClient coverageClient;
    private static ExecutorService executor;
    /**
     * Last non-null intent action; a later intent without an action keeps the previous value.
     */
    private static String action;
    /**
     * True only after registerCoverageClient succeeds, false again after unregistration;
     * onStopCurrentWork and the timeout read it.
     */
    private static boolean coverageServiceRunning = false;
    /**
     * Set only below API 26 from the intent extra; otherwise it stays 0.
     */
    private int timeoutMillis;
    private String logTag = getClass().getSimpleName();
    private ContextWrapper contextWrapper;
    private Handler handler;
    private Runnable timeoutRunnable;
    private CoverageManager coverageManager;
    private RegisterBackgroundScanReceiver scanReceiver;

    /**
     * Does not stop synchronously; it queues the unregistration behind any pending registration on
     * the executor.
     */
    public static void stopCoverage() {
        unregisterCoverageClient();
    }

    public static boolean isCoverageServiceRunning() {
        Log.restricted("AndroidCoverageJobService", ">> isCoverageServiceRunning: " + coverageServiceRunning);
        return coverageServiceRunning;
    }

    /**
     * The main method to start watching Coverage
     */

    private void startCoverageHandle() {

        // The class name stored under this key selects the service to start; when it is absent no
        // coverage is started.
        final String serviceName = PrefHelper.get(getApplicationContext(), "[logger]service_name", null);

        Log.restricted(logTag, "startCoverageHandle >> " + serviceName + " - coverageServiceRunning: " + isCoverageServiceRunning());

        // The running flag prevents a second registration while a client is already registered.
        if (serviceName != null && !isCoverageServiceRunning()) {

            try {
                Class serviceNameClass = Class.forName(serviceName);

                // Class.forName above throws for an unknown name, and the catch below reports it
                // before any thread starts.
                if (NaoServiceManager.getService() == null)
                    NaoServiceManager.startService(this, serviceNameClass);

                // Context setup runs on its own thread. Registration is then queued on the shared
                // executor, so it is ordered with unregisterCoverageClient.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (ManifestUtils.initNaoContext()) {

                            // Built once per instance, on first use, with the main-looper handler
                            // and this service as sensors listener.
                            if (coverageManager == null)
                                coverageManager = new CoverageManager(handler, AndroidCoverageJobService.this, contextWrapper);

                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the app key stored under the logger key, which
                                    // NAOServiceHandle writes on start and synchronization; a null
                                    // key is passed as is.
                                    if (NaoServiceManager.getService().getNaoContext().coreContext.registerCoverageClient(coverageClient,
                                            PrefHelper.get(getApplicationContext(),
                                                    "[logger]logs_app_key", null), coverageManager)) {

                                        coverageServiceRunning = true;
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                            startTimeOutCheck();
                                        }
                                    }
                                    // Runs whether or not registration succeeded, so the client is
                                    // always put in LOW power mode.
                                    NaoServiceManager.getService().getNaoContext().coreContext.setCoverageClientPowerMode(TPOWERMODE.LOW, coverageClient);
                                }
                            });
                        }
                    }
                }).start();
            } catch (Exception e) {
                // Catches ClassNotFoundException from Class.forName, among others. The failure is
                // reported to the coverage client.
                coverageClient.onError(NAOERRORCODE.GENERIC_ERROR, e.toString());
            }
        }
    }

    /**
     * coverageClient is read when the task runs, not when it is queued; without a client only a
     * warning is logged and the flag is left unchanged.
     */
    private static void unregisterCoverageClient() {
        if (coverageClient != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (ManifestUtils.initNaoContext()) {
                        NaoServiceManager.getService().getNaoContext().coreContext.unregisterCoverageClient(coverageClient);
                        coverageClient = null;
                        coverageServiceRunning = false;
                    } else {
                        Log.alwaysWarn("AndroidCoverageJobService", "Can't instantiate NaoContext");
                    }
                }
            });
        } else {
            Log.alwaysWarn("AndroidCoverageJobService", "Cannot stop coverage client because not instantiated");
        }
    }

    private void monitorExitCoverage() {

        Log.restricted(logTag, "checkExitCoverage >> wait for exit site");
        // wait on different thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls while the device is outside the OS geofence, and exits early once the
                // coverage service has stopped.
                while (!AndroidGeofencingJobService.isInsideOsGeofence(contextWrapper)) {
                    if (!AndroidCoverageService.isRunning()) {
                        Log.restricted(logTag, "checkExitCoverage >> onExitCoverage");
                        // coverage is stopped
                        stopCoverage();
                        break;
                    }

                    try {
                        // Checks every 10 seconds; an interrupt is printed and polling continues.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Reached either after entering the site or after the early break; when inside the
                // site coverage is stopped here as well.
                if (AndroidGeofencingJobService.isInsideOsGeofence(contextWrapper)) {
                    Log.writeToLog(logTag, ">> isInsideOSGeofence now");
                    // stop coverage anyway when enter site
                    stopCoverage();
                }
            }
        });
        thread.start();
    }

    private void startTimeOutCheck() {

        Log.writeToLog(logTag, ">> startTimeOutCheck with timeout: " + timeoutMillis);

        // Fires after timeoutMillis; with the default extra of 3600000 ms that is one hour after
        // registration. Coverage is dropped only if it is still registered but the foreground
        // coverage service is not running.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (isCoverageServiceRunning() && !AndroidCoverageService.isRunning()) {
                    stopCoverage();
                }
            }
        };
        // The handler is bound to the main looper, so the check runs on the main thread.
        handler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    public void triggerExitMonitoringRegion(Context context) {

        boolean coverageRunning = AndroidCoverageService.isRunning();
        Log.writeToLog(AndroidCoverageJobService.class.getSimpleName(), "triggExitMonitoringRegion >> onBeaconCoverageExit");

        NAOWakeUpNotifier wakeUp = GeofenceWakeUpController.getWakeUpNotifier(context);
        // Exit callbacks need both a notifier and a running coverage service; coverage is stopped
        // in every case.
        if (wakeUp != null && coverageRunning) {
            wakeUp.onExitBeaconArea();

            // && binds tighter than ||: on API 26+ onExitCoverage is always called, below 26 only
            // when outside the OS geofence.
            if (!AndroidGeofencingJobService.isInsideOsGeofence(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                wakeUp.onExitCoverage();
            }
        }
        stopCoverage();
    }

    @Override
    public void onDestroy() {
        Log.restricted(logTag, ">> onDestroy");
        // Mirrors onStopCurrentWork; clearing the field prevents a second unregisterReceiver call.
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {


        contextWrapper = new ContextWrapper(getApplicationContext());

        // Listens for Bluetooth adapter state changes, registered once per instance.
        if (scanReceiver == null) {
            scanReceiver = new RegisterBackgroundScanReceiver();
            registerReceiver(scanReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        // Shared by all instances so that register and unregister tasks run one at a time in
        // order.
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();

        if (coverageClient == null) {
            coverageClient = new INAOCoverageClient() {

                @TargetApi(Build.VERSION_CODES.O)
                @Override
                public void onBeaconCoverageEnter(String regionId) {

                    Log.restricted(logTag, ">> onBeaconCoverageEnter: " + regionId);

                    // Observers are held weakly; references already cleared are skipped.
                    if (GeofenceWakeUpController.getObservers() != null) {
                        for (WeakReference<CoverageObserver> ref: GeofenceWakeUpController.getObservers()) {
                            CoverageObserver observer = ref.get();
                            if (observer != null) {
                                observer.onCoverageEnter();
                            }
                        }
                    }

                    NAOWakeUpNotifier wakeUp = GeofenceWakeUpController.getWakeUpNotifier(contextWrapper);
                    // Starts the foreground coverage service only once; repeated entry events
                    // while it runs do not call onEnterBeaconArea again.
                    if (wakeUp != null && !AndroidCoverageService.isRunning()) {
                        wakeUp.onEnterBeaconArea();
                        AndroidCoverageService.start(contextWrapper);
                    }


                    // Except in check-exit mode, the client is unregistered right after the first
                    // entry and the coverage service takes over.
                    if (!"action_check_exit".equals(action)) {
                        stopCoverage();
                    }
                }

                @TargetApi(Build.VERSION_CODES.O)
                @Override
                public void onBeaconCoverageExit() {
                    Log.restricted(logTag, ">> onBeaconCoverageExit");

                    // Below API 26, exits are handled only in check-exit mode; on API 26+ every
                    // exit is handled.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                            "action_check_exit".equals(action)) ||
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        if (GeofenceWakeUpController.getObservers() != null) {
                            for (WeakReference<CoverageObserver> ref: GeofenceWakeUpController.getObservers()) {
                                CoverageObserver observer = ref.get();
                                if (observer != null) {
                                    observer.onCoverageExit();
                                }
                            }
                        }

                        triggerExitMonitoringRegion(contextWrapper);
                    }
                }

                @Override
                public void onError(NAOERRORCODE naoerrorcode, String error) {
                    Log.alwaysError(logTag, "Error: " + naoerrorcode + " " + error);
                }

                @Override
                public void setEnterEventTimeout(int i) {

                }
            };
        }

        if (handler == null)
            handler = new Handler(getApplicationContext().getMainLooper());

        // get extra from startService
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Defaults to 3600000 ms when the intent carries no timeout extra.
            timeoutMillis = intent.getIntExtra("extra_timeout", 3600000);
        }

        if (intent.getAction() != null) {
            action = intent.getAction();
        }

        startCoverageHandle();

        // Exit polling is needed only below API 26 in check-exit mode; on API 26+ exit arrives
        // through onBeaconCoverageExit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                "action_check_exit".equals(action)) {
            monitorExitCoverage();
        }
    }

    /**
     * Called by {@link JobIntentService} when the current work is stopped.
     *
     * @return True to have the work rescheduled, false to drop it.
     */
    @Override
    public boolean onStopCurrentWork() {

        Log.restricted(logTag, "onStopCurrentWork >> coverageServiceRunning: " + isCoverageServiceRunning());

        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }

        // Returning true asks JobIntentService to reschedule the work while a client stays
        // registered.
        if (isCoverageServiceRunning()) { // keep the work while coverage is on
            return true;
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.restricted(logTag, ">> onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The sensor requests from NAOSensorsListener are only logged and trigger no action.
     */
    @Override
    public void requiresBLEOn() {
        Log.restricted(logTag, "Require BLE");
    }

    @Override
    public void requiresCompassCalibration() {
        Log.restricted(logTag, "Require compas");
    }

    @Override
    public void requiresLocationOn() {
        Log.restricted(logTag, "Require location");
    }

    @Override
    public void requiresWifiOn() {
        Log.restricted(logTag, "Require Wifi");
    }

}
