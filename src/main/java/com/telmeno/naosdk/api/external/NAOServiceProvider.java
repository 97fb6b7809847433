package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;

/**
 * The provider of the location, geofencing and analytics handles; the kind of service is named by
 * its listener interface. Building it starts the app's NAO service; the calls then go to that
 * service's NaoContext. Errors reach the listener's onError on the main thread.
 */
public class NAOServiceProvider implements INAOServiceProvider {

    private final Context context;
    private final String apiKey;
    private final Class<? extends NAOServiceListener> kind;
    private final NAOServiceListener listener;
    private final NAOSensorsListener sensorsListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile TPOWERMODE powerMode = TPOWERMODE.LOW;

    public NAOServiceProvider(Context context, Class<?> serviceClass, String apiKey,
            Class<? extends NAOServiceListener> kind, NAOServiceListener listener, NAOSensorsListener sensorsListener) {
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
        this.kind = kind;
        this.listener = listener;
        this.sensorsListener = sensorsListener;
        // The coverage job starts this same service class when it runs without the app.
        PrefHelper.put(this.context, "[logger]service_name", serviceClass.getName());
        NaoServiceManager.startService(this.context, serviceClass);
    }

    /** Whether this provider serves the kind of service of that listener interface. */
    public boolean is(Class<? extends NAOServiceListener> kind) { return this.kind == kind; }

    public NAOServiceListener getListener() { return listener; }

    public NAOSensorsListener getSensorsListener() { return sensorsListener; }

    private NaoContext naoContext() {
        return NaoServiceManager.getService().getNaoContext();
    }

    @Override
    public String getApiKey() { return apiKey; }

    @Override
    public TPOWERMODE getPowerMode() { return powerMode; }

    @Override
    public void setPowerMode(TPOWERMODE powerMode) {
        this.powerMode = powerMode;
        naoContext().setPowerMode(powerMode);
    }

    @Override
    public void notifyError(final NAOERRORCODE errorCode, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(errorCode, text);
            }
        });
    }

    @Override
    public Context getApplicationContext() { return context; }

    @Override
    public void start() {
        naoContext().start(this);
    }

    @Override
    public void stop() {
        naoContext().stop(this);
    }

    @Override
    public void synchronizeData(NAOSyncListener listener) {
        naoContext().synchronizeData(apiKey, listener, false);
    }

    @Override
    public void synchronizeData(NAOSyncListener listener, Boolean forceSync) {
        naoContext().synchronizeData(apiKey, listener, Boolean.TRUE.equals(forceSync));
    }

    /**
     * The data of an app key is the same for all its users, so the IDs change nothing here.
     */
    @Override
    public void synchronizeData(NAOSyncListener listener, ArrayList<String> usersIDs) {
        naoContext().synchronizeData(apiKey, listener, false);
    }
}
