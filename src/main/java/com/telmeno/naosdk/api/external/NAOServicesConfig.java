package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.controllers.GeofenceWakeUpController;
import com.telmeno.naosdk.controllers.GpsGeofenceManager;
import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;

/**
 * The root URL and proxy are kept in NaoContext statics, so contexts created later pick them up.
 * They are also pushed to the live context when one exists.
 */
public final class NAOServicesConfig {

    /**
     * PERMISSIONS are the permissions that are needed to "do stuff"
     * with the SDK. For Android, it means the proper permissions
     * setting must be done for all those you see here.
     * This list is accessible for possible use by the implementing app.
     */

    public static final String[]     BASIC_PERMISSIONS= new String[]{
                                                            "android.permission.ACCESS_FINE_LOCATION"
    };



    public static String getRootURL() { return NaoContext.getRootURL(); }
    public static void setRootURL(String rootUrl) {
        NaoContext.rootURL = rootUrl;
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null)
        NaoServiceManager.getService().getNaoContext().setRootURL(rootUrl);
    }


    /**
     * The credentials are kept in a static ProxySettings and passed to the live context, if there
     * is one.
     */
    public static void setProxy(String host, int port, String userName, String password) {

        NaoContext.proxySettings = new NaoContext.ProxySettings(host, port, userName, password);
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null)
        NaoServiceManager.getService().getNaoContext().setProxy(host, port, userName, password);
    }


    public static String getSoftwareVersion() { return NaoContext.getSoftwareVersion(); }



    /*
      Returns the power mode of the current NaoContext,
      or LOW if there is none.
     */

    public static TPOWERMODE getPowerMode() {

        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            return NaoServiceManager.getService().getNaoContext().getPowerMode();
        } else { return TPOWERMODE.LOW; }
    }

    /**
     * Before using the following methods, one must first create a NAOServiceHandle.
     * An exception is thrown otherwise.
     * @return the current NaoContext
     * @throws NAOException if there is no NaoContext instance
     */

    public static NaoContext getNaoContextOrThrow() throws NAOException {
        // Gate for the methods below. They throw NAOException, not a null dereference, when no
        // service or context exists.
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            return NaoServiceManager.getService().getNaoContext();
        } else {
            throw(new NAOException("No NaoContext instance: you must first instantiate a service handle."));
        }
    }

    public static void setSensorBypass(String sensorType, boolean set) throws NAOException {
        // valueOf needs the exact enum constant name. An unknown name throws
        // IllegalArgumentException and null throws NullPointerException, and neither is wrapped in
        // NAOException.
        getNaoContextOrThrow().coreContext.setSensorBypass(TSENSORTYPE.valueOf(sensorType), set);
    }


    public static void uploadNAOLogInfo(String logInfo) throws NAOException {

        // Sets empty logInfo argument if null.

        if (logInfo == null) { logInfo = ""; }

        getNaoContextOrThrow().coreContext.uploadNAOLogInfo(logInfo);
    }

    public static void startLoggingMeasurements() throws NAOException {
        getNaoContextOrThrow().coreContext.getMeasureLogger().startLoggingMeasurements("",true);
    }

    public static void stopLoggingMeasurements() throws NAOException {
        getNaoContextOrThrow().coreContext.getMeasureLogger().stopLoggingMeasurements();
    }


    /*
    SYNOPSIS:
    ---------

        Enables the wake up of the NAO Library when entering sites.
        The class name of the given wake up notifier is stored, then
        GPS geofences are loaded below API 26, or the geofence wake up
        controller is registered from API 26 on.

    INPUT:
    ------
    context: The Context identifying the application for which we want to manage
             wake-up.
    geofenceId: The identifier passed to the geofencing controller.
    wakeUpNotifierClass: The class receiving the wake up callbacks.
    responseListener: A listener to notify the success or failure of the call.

     */

    public static void enableOnSiteWakeUp(
                                @NonNull Context context,
                                @NonNull String geofenceId,
                                @NonNull Class<? extends NAOWakeUpNotifier> wakeUpNotifierClass,
                                NAOWakeUpRegistrationListener responseListener){

        // Stored before any registration, so isWakeUpNotifierRegistered reports true even if the
        // geofence setup later fails.
        PrefHelper.put(context, "[logger]wake_up_notifier", wakeUpNotifierClass.getName());

        // Below API 26 (O), GPS geofences are loaded; from 26 on, the wake up controller
        // registers. The listener goes to whichever path runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            GpsGeofenceManager gpsGeofenceManager = new GpsGeofenceManager(context);

            gpsGeofenceManager.setStatusListener(responseListener);
            gpsGeofenceManager.loadGpsGeofences(geofenceId);
        } else {
            // API 26 and above, so Geofencing will be used.

            GeofenceWakeUpController geofenceWakeUpController = new GeofenceWakeUpController(context);
            geofenceWakeUpController.register(geofenceId, responseListener);
        }
    }

    /**
     * True only when a class name is stored under the key. disableOnSiteWakeUp writes null there.
     */
    public static boolean isWakeUpNotifierRegistered(Context context) {

        // A null default makes a missing key read as not registered.
        return PrefHelper.get(context, "[logger]wake_up_notifier", null) != null;
    }

    /**
     * Callable only on API 26 and up, yet it tears down both the controller and the GPS geofences,
     * so neither kind of registration is left in place.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void disableOnSiteWakeUp(@NonNull Context context, @NonNull String geofenceId,
                                           NAOWakeUpRegistrationListener responseListener) {

        // Clear the wake up notifier class and the geofence area state

        PrefHelper.put(context, "[logger]wake_up_notifier", null);
        PrefHelper.put(context, "inside_geofence_area", false);

        // Disable both controllers

        GeofenceWakeUpController geofenceWakeUpController = new GeofenceWakeUpController(context);
        geofenceWakeUpController.disable();

        GpsGeofenceManager gpsGeofenceManager = new GpsGeofenceManager(context);
        // The listener is attached only to the GPS manager, because the controller's disable takes
        // none.
        gpsGeofenceManager.setStatusListener(responseListener);
        gpsGeofenceManager.clearGeofences();



    }

}
