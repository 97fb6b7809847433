package com.telmeno.naosdk.managers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that holds the NaoContext, the engine of the NAO services, while it runs. The app
 * declares it, or a subclass, in its manifest.
 */
public class NaoServiceManager extends Service {

    private static volatile NaoServiceManager service;
    private NaoContext naoContext;

    /** The running service, or null. */
    public static NaoServiceManager getService() { return service; }

    public static void startService(Context context, Class<?> serviceClass) {
        context.startService(new Intent(context, serviceClass));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        naoContext = new NaoContext(this);
        service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (service == this) {
            service = null;
        }
        naoContext.destroy();
        super.onDestroy();
    }

    public NaoContext getNaoContext() { return naoContext; }
}
