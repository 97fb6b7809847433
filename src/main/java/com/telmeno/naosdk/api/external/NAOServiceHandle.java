package com.telmeno.naosdk.api.external;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.ManifestUtils;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.INAOServiceProvider;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *                   NAO Service Handle
 *                   ------------------
 *
 * This abstract class is providing a set of methods that
 * can be executed on a NAO service.
 *
 * By providing a "Provider", which is an implementation of
 * the INAOServiceProvider interface, the class associates
 * the methods called to the ones which are actually implemented.
 *
 *
 * >> Each method first initialises a context on the executor thread.
 * If no context can be initialised, it calls the notifyError() method
 * of the provider, with the code GENERIC_ERROR.
 *
 * Note that it cannot actually return anything to the caller of the method.
 *
 */

public abstract class NAOServiceHandle<Provider extends INAOServiceProvider> {

    // Executor, runs the calls in a Thread so that they are asynchronous.

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Provider:
     *
     * Implementation of the INAOServiceProvider interface to which
     * the calls of this handle are delegated.
     *
     * It is not initialised here and must be set by the subclass.
     */

    protected Provider provider;


    // Methods are the public face of the service handle.
    //
    // Each asynchronous method runs its work on the executor
    // in order to execute it in a different thread.


    public String getApiKey() { return provider.getApiKey();   }

    /**
     * This and getApiKey run on the caller's thread, not on the executor. The provider must
     * already be set by the subclass.
     */
    public TPOWERMODE getPowerMode()   { return provider.getPowerMode(); }
    /**
     * Queued on the single-thread executor, so it runs after any earlier queued call. The caller
     * gets no result; a failed context is reported only through provider.notifyError.
     */
    public void setPowerMode(final TPOWERMODE powerMode) {
        executor.execute(new Runnable() {
        @Override
        public void run() {
            if (ManifestUtils.initNaoContext()) {
                provider.setPowerMode(powerMode);
            } else {
                provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        }
    });  }



    /**
     * Returns true as soon as the work is queued. The real start, or its failure, happens later on
     * the executor thread.
     */
    public boolean start() {

        Log.alwaysWarn(getClass().getName(), getClass().getName() + " starting");

        executor.execute(new Runnable() {
            @Override
            public void run() {
            if (ManifestUtils.initNaoContext()) {

                // Writes app key in prefhelper
                PrefHelper.put(provider.getApplicationContext(), "[logger]logs_app_key", provider.getApiKey());

                // The key is stored first because the coverage job service reads
                // "[logger]logs_app_key" when it registers its coverage client.
                provider.start();
            }
            else {
                provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }}
             }); return true;

    }

    /**
     * Queued behind any pending start or sync, so a stop issued right after start still runs after
     * it.
     */
    public void stop() {

        Log.alwaysWarn(getClass().getName(), getClass().getName() + " stopping.");

        executor.execute(new Runnable() {
        @Override
        public void run() {

            if (ManifestUtils.initNaoContext()) {
               provider.stop();
            } else {
                provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        }
    });    }


    /**
     * Every overload stores the app key before delegating, as start does, so a sync can be the
     * first call made.
     */
    public void synchronizeData(final NAOSyncListener listener) {
        executor.execute(new Runnable() {
        @Override
        public void run() {

            if (ManifestUtils.initNaoContext()){

                PrefHelper.put(provider.getApplicationContext(), "[logger]logs_app_key", provider.getApiKey());
                provider.synchronizeData(listener);
            } else {
                provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        }
    });    }

    /**
     * forceSync is boxed and passed to the provider as is, null included.
     */
    public void synchronizeData(final NAOSyncListener listener, final Boolean forceSync) {
        executor.execute(new Runnable() {
        @Override
        public void run() {

            if (ManifestUtils.initNaoContext()){

                PrefHelper.put(provider.getApplicationContext(), "[logger]logs_app_key", provider.getApiKey());
                provider.synchronizeData(listener, forceSync);
            } else {
                provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        }
    });  }

    /**
     * The list is captured by reference. Changes the caller makes before the task runs are seen
     * when it runs.
     */
    public void synchronizeData(final NAOSyncListener listener, final ArrayList<String> usersIDs) {
        executor.execute(new Runnable() {
        @Override
        public void run() {

            if (ManifestUtils.initNaoContext()){

                // Writes app key in prefhelper
                PrefHelper.put(provider.getApplicationContext(), "[logger]logs_app_key", provider.getApiKey());
                provider.synchronizeData(listener, usersIDs);
            } else {
                provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        }
    });  }
}
