package com.telmeno.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.telmeno.naosdk.managers.NaoServiceManager;

public final class ManifestUtils {

    private ManifestUtils() {
    }

    /**
     * True when the running NaoServiceManager has a NaoContext. The service may have just been
     * started (its onCreate runs on the main thread), so this waits up to 2 s for it; it is called
     * from worker threads only.
     */
    public static boolean initNaoContext() {
        for (int i = 0; i < 40; i++) {
            NaoServiceManager service = NaoServiceManager.getService();
            if (service != null && service.getNaoContext() != null) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        return false;
    }

    /**
     * True when the application's manifest declares a service of this class name.
     */
    public static boolean isServiceDeclared(Context context, String className) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    if (className.equals(service.name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.alwaysError(ManifestUtils.class.getSimpleName(), e.getMessage());
        }
        return false;
    }
}
